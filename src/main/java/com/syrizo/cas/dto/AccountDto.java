/*
 * Holds the logged-in user's profile. The from method copies a staff record into it, reducing the
 * nested position, business unit, status and gender objects to their ids. Lombok @Data supplies
 * the accessors.
 */
package com.syrizo.cas.dto;

import com.syrizo.common.dto.resp.GradeDto;
import com.syrizo.ehr.service.dto.resp.StaffBasicRespDto;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Data;

/**
 * 用户信息，用于在iweb cas系统中处理登录用户信息
 *
 */
@Data
public class AccountDto {

    private Long id;

    private String name;

    private String staffNo;

    private String mobile;

    private String avatar;

    private Long positionId;

    private Node nodes;

    private Integer sex;

    private Date entryDate;

    private GradeDto gradeDto;

    private List<UserRoleDto> roles;

    private Integer staffStatus;

    private Long businessUnitId;

    // 是否是超级管理员
    private boolean isSuperAdmin = false;

    public static AccountDto from(StaffBasicRespDto respDto) {
        AccountDto accountDto = new AccountDto();
        accountDto.setId(respDto.getId());
        accountDto.setName(respDto.getChineseName());
        accountDto.setMobile(respDto.getMobile());
        accountDto.setStaffNo(respDto.getStaffNo());
        accountDto.setAvatar(respDto.getAvatar());
        accountDto.setEntryDate(respDto.getEntryDate());
        accountDto.setGradeDto(respDto.getGrade());
        // Each nested value may be absent; the matching field then stays null instead of failing,
        // so a staff record without a position leaves positionId null.
        Optional.ofNullable(respDto.getPosition()).ifPresent(p->accountDto.setPositionId(p.getId()));
        Optional.ofNullable(respDto.getBusinessUnit()).ifPresent(b->accountDto.setBusinessUnitId(b.getId()));
        Optional.ofNullable(respDto.getStaffStatusEnum()).ifPresent(s->accountDto.setStaffStatus(s.getId()));
        Optional.ofNullable(respDto.getGenderEnum()).ifPresent(g->accountDto.setSex(g.getId()));
        Optional.ofNullable(respDto.getNode()).ifPresent(n->accountDto.setNodes(Node.from(n)));

        return accountDto;
    }

    /**
     * Lombok generates setNodes for the nodes field; this extra setter lets callers using the name
     * node write the same field.
     */
    public void setNode(Node node) {
        this.nodes = node;
    }

}
