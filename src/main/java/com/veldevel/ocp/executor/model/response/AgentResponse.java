package com.veldevel.ocp.executor.model.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentResponse<T> {
    private boolean successful;
    private T data;
    private AgentError error;
    /**
     * The HTTP status of the answer, not part of its JSON.
     */
    @JsonIgnore
    private Response.Status status;
}
