/*
 * Carries the filters and paging for an account query; Lombok's @Data generates its getters,
 * setters, equals, hashCode and toString.
 */
package com.syrizo.cas.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Set;

import lombok.Data;

@Data
public class QueryAccountReqDto {
	private Set<Long> ids;

	private Long positionId;

	private Set<String> staffNos;

	private String mobile;

	private String query;

	private Long nodeId;

	private Long containPosterityNodeIds;

	private PageDto pageDto;
}
