/*
 * Stand-in for the maker's com.syrizo.ehr client library (not served by any registry).
 */
package com.syrizo.ehr.service.dto.req;

import lombok.Data;

@Data
public class StaffBasicReqDto {

    private Long id;

    private String workEmailPrefix;
}
