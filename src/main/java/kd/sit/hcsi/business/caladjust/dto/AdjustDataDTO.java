/*
 * Carries the state of one adjustment-data view: search text, task id, ordered ids of the persons
 * found, dynamic column definitions, and three Guava tables keyed by person id and a string
 * column. Call updateInstance before use. It turns a null or partly filled instance into one whose
 * collections are all non-null, so callers can read and add to them without null checks.
 */
package kd.sit.hcsi.business.caladjust.dto;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Serialization succeeds only if every value put into the sets, maps and tables is itself
 * serializable, because their elements are typed as Object.
 */
public class AdjustDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String searchText;

	private Long calTaskId;

	// 查询范围人员ID
	private LinkedHashSet<Object> searchedCalPersonIdLinkedSet;
	// 动态列队列
	private LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap;

	/**
	 * This field is declared as the concrete HashBasedTable rather than Table, so its getter and
	 * setter expose that Guava type.
	 */
	private HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable;
	
	// 用于缓存是否知了导入
	private Table<Long, String, Boolean> calPersonIdAndItemAndSrcTable;
	
	/**
	 * Row keys here are Object, but in calPersonIdAndItemAndSrcTable they are Long. Guava matches
	 * rows by equals(), so Integer 5 and Long 5L are different rows; lookups that span both tables
	 * need the same key type.
	 */
	private Table<Object,String,java.math.BigDecimal> calPersonIdAndItemAndSrcValTable;

	/**
	 * Returns the argument itself when it is non-null, or a new instance when it is null. Each
	 * null collection is replaced with an empty one, and collections already set keep their
	 * contents. Callers must use the returned reference, because a null argument cannot be filled
	 * in place.
	 */
	public static AdjustDataDTO updateInstance(AdjustDataDTO adjustDataDTO) {
		if (adjustDataDTO == null) {
			adjustDataDTO = new AdjustDataDTO();
		}
		if (adjustDataDTO.getSearchedCalPersonIdLinkedSet() == null) {
			adjustDataDTO.setSearchedCalPersonIdLinkedSet(new LinkedHashSet<Object>(16));
		}
		if (adjustDataDTO.getDynamicFieldIdAndAttrMap() == null) {
			adjustDataDTO.setDynamicFieldIdAndAttrMap(new LinkedHashMap<String, Map<String, Object>>(16));
		}
		for (Map.Entry<String, Map<String, Object>> mapEntry : adjustDataDTO.getDynamicFieldIdAndAttrMap()
				.entrySet()) {
			if (mapEntry.getValue() == null) {
				mapEntry.setValue(new HashMap<>(16));
			}
		}
		
		if (adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable() == null) {
			// 基于表结构后的样子
			adjustDataDTO.setCalPersonIdAndDetailInfoBasedTable(HashBasedTable.create(16, 16));
		}
		
		if (adjustDataDTO.getCalPersonIdAndItemAndSrcTable() == null) {
			// 记录缓存是否知道导入
			adjustDataDTO.setCalPersonIdAndItemAndSrcTable(HashBasedTable.create(16, 16));
		}
		
		if (adjustDataDTO.getCalPersonIdAndItemAndSrcValTable() == null) {
			adjustDataDTO.setCalPersonIdAndItemAndSrcValTable(HashBasedTable.create(16, 16));
		}
		
		return adjustDataDTO;
	}

	public Long getCalTaskId() {
		return calTaskId;
	}

	public void setCalTaskId(Long calTaskId) {
		this.calTaskId = calTaskId;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * Getters return the live collections, not copies, so changes made through them change this
	 * DTO.
	 */
	public LinkedHashSet<Object> getSearchedCalPersonIdLinkedSet() {
		return searchedCalPersonIdLinkedSet;
	}

	public void setSearchedCalPersonIdLinkedSet(LinkedHashSet<Object> searchedCalPersonIdLinkedSet) {
		this.searchedCalPersonIdLinkedSet = searchedCalPersonIdLinkedSet;
	}

	public LinkedHashMap<String, Map<String, Object>> getDynamicFieldIdAndAttrMap() {
		return dynamicFieldIdAndAttrMap;
	}

	public void setDynamicFieldIdAndAttrMap(LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap) {
		this.dynamicFieldIdAndAttrMap = dynamicFieldIdAndAttrMap;
	}

	public HashBasedTable<Object, String, Object> getCalPersonIdAndDetailInfoBasedTable() {
		return calPersonIdAndDetailInfoBasedTable;
	}

	public void setCalPersonIdAndDetailInfoBasedTable(
			HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable) {
		this.calPersonIdAndDetailInfoBasedTable = calPersonIdAndDetailInfoBasedTable;
	}

	public Table<Long, String, Boolean> getCalPersonIdAndItemAndSrcTable() {
		return calPersonIdAndItemAndSrcTable;
	}

	public void setCalPersonIdAndItemAndSrcTable(Table<Long, String, Boolean> calPersonIdAndItemAndSrcTable) {
		this.calPersonIdAndItemAndSrcTable = calPersonIdAndItemAndSrcTable;
	}

	public Table<Object, String, BigDecimal> getCalPersonIdAndItemAndSrcValTable() {
		return calPersonIdAndItemAndSrcValTable;
	}

	public void setCalPersonIdAndItemAndSrcValTable(Table<Object, String, BigDecimal> calPersonIdAndItemAndSrcValTable) {
		this.calPersonIdAndItemAndSrcValTable = calPersonIdAndItemAndSrcValTable;
	}

}
