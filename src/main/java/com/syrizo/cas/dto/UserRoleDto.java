/*
 * User role with id and name; Lombok @Data generates accessors and equality.
 */
package com.syrizo.cas.dto;

import lombok.Data;

/**
 * 用户角色
 */
@Data
public class UserRoleDto {

    private Long id;

    private String name;
}
