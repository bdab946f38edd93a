/*
 * Mutable error code and message, with both empty and all-arguments constructors.
 */
package com.veldevel.ocp.executor.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentError {
    private Integer code;
    private String message;
}
