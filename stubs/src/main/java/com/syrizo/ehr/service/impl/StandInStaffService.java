/*
 * Stand-in for the staff (EHR) service, which can't be had here: finds the staff record in the
 * stand-in's data file (stubs/src/main/resources/standin-data.json) by id or work email prefix.
 */
package com.syrizo.ehr.service.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.ehr.service.StaffService;
import com.syrizo.ehr.service.dto.req.StaffBasicReqDto;
import com.syrizo.ehr.service.dto.resp.StaffBasicRespDto;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Service;

@Service
public class StandInStaffService implements StaffService {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public StaffBasicRespDto getStaffBasic(StaffBasicReqDto reqDto) throws IOException {
        for (JsonNode staff : readData().get("staff")) {
            boolean byId = reqDto.getId() != null && reqDto.getId() == staff.get("id").asLong();
            boolean byName = reqDto.getWorkEmailPrefix() != null
                    && reqDto.getWorkEmailPrefix().equals(staff.get("workEmailPrefix").asText());
            if (byId || byName) {
                return MAPPER.treeToValue(staff, StaffBasicRespDto.class);
            }
        }
        return null;
    }

    private static JsonNode readData() throws IOException {
        try (InputStream in = StandInStaffService.class.getResourceAsStream("/standin-data.json")) {
            return MAPPER.readTree(in);
        }
    }
}
