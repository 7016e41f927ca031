/*
 * Organization node holding an id and name; from copies both fields out of a staff response's
 * IdName pair.
 */
package com.syrizo.cas.dto;

import com.syrizo.ehr.service.dto.resp.StaffBasicRespDto;

import lombok.Data;

/**
 * 组织节点
 */
@Data
public class Node {

    private Long id;

    private String name;

    public static Node from(StaffBasicRespDto.IdName staffNode) {
        Node node = new Node();
        node.setId(staffNode.getId());
        node.setName(staffNode.getName());
        return node;
    }
}
