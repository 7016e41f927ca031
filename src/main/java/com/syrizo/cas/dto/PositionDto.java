/*
 * Position with id and name; Lombok @Data generates accessors and equality.
 */
package com.syrizo.cas.dto;

import lombok.Data;

/**
 * 职位
 */
@Data
public class PositionDto {

    private Long id;

    private String name;
}
