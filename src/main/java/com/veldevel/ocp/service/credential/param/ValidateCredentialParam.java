/*
 * Request to test a credential over SSH; validation reads only the batch property, not targetType.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Data;

@Data
public class ValidateCredentialParam {

    private AccessTargetType targetType;
    private BatchSshValidateProperty batchSshValidateProperty;

}
