package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.model.host.HardwareConfig;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.UncheckedIOException;

/**
 * Stores HardwareConfig as JSON text.
 */
@Converter
public class HardwareConfigConverter implements AttributeConverter<HardwareConfig, String> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(HardwareConfig config) {
        try {
            return config == null ? null : MAPPER.writeValueAsString(config);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public HardwareConfig convertToEntityAttribute(String json) {
        try {
            return json == null ? null : MAPPER.readValue(json, HardwareConfig.class);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
