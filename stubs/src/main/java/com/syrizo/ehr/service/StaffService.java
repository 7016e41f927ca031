/*
 * Stand-in for the maker's com.syrizo.ehr client library (not served by any registry): the staff
 * (EHR) service that the login loads its account from.
 */
package com.syrizo.ehr.service;

import com.syrizo.ehr.service.dto.req.StaffBasicReqDto;
import com.syrizo.ehr.service.dto.resp.StaffBasicRespDto;

public interface StaffService {

    /**
     * The staff record with the id or the work email prefix asked for, or null when there is none.
     */
    StaffBasicRespDto getStaffBasic(StaffBasicReqDto reqDto) throws Exception;
}
