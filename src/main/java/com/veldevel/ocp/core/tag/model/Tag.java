/*
 * A plain tag with id, key and value, which TagService fills from TagEntity.
 */
package com.veldevel.ocp.core.tag.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Tag {

    private Long id;
    private String key;
    private String value;

}
