/*
 * JPA converter that keeps a host's HardwareConfig as JSON text in a single column, through
 * JsonUtils in both directions.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.host.HardwareConfig;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores HardwareConfig as JSON text.
 */
@Converter
public class HardwareConfigConverter implements AttributeConverter<HardwareConfig, String> {

    @Override
    public String convertToDatabaseColumn(HardwareConfig config) {
        // A null config is stored as SQL NULL, not as the JSON text null.
        return config == null ? null : JsonUtils.toJsonString(config);
    }

    @Override
    public HardwareConfig convertToEntityAttribute(String json) {
        // A NULL column reads back as null without calling the parser.
        return json == null ? null : JsonUtils.parse(json, HardwareConfig.class);
    }
}
