/*
 * Stand-in for the maker's com.syrizo.ehr client library (not served by any registry): a staff
 * record with the members that AccountDto.from reads.
 */
package com.syrizo.ehr.service.dto.resp;

import com.syrizo.common.dto.resp.GradeDto;

import java.util.Date;

import lombok.Data;

@Data
public class StaffBasicRespDto {

    private Long id;

    private String chineseName;

    private String mobile;

    private String staffNo;

    private String avatar;

    private Date entryDate;

    private GradeDto grade;

    private IdName position;

    private IdName businessUnit;

    private IdName node;

    private EnumItem staffStatusEnum;

    private EnumItem genderEnum;

    @Data
    public static class IdName {
        private Long id;
        private String name;
    }

    @Data
    public static class EnumItem {
        private Integer id;
        private String name;
    }
}
