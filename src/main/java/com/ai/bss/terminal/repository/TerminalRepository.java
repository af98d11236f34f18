/*
 * Spring Data JPA repository for Terminal entities, mixing name-derived finders and counts with
 * JPQL count, exists and bulk write queries. Lookups by resourceId and by specId with data status
 * are cached in the terminal and terminalBySpecId caches. save, delete, updateTerminal and
 * deleteBatch evict from those caches and from resourceSpec. JpaSpecificationExecutor adds
 * criteria-based searches over the same entity.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Terminal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * CRUD DAO layer for Terminal.
 *
 */
@Repository
public interface TerminalRepository extends JpaRepository<Terminal, Serializable>, JpaSpecificationExecutor<Terminal> {

    Terminal findByResourceIdAndDataStatus(String resourceId, String dataStatus);

    Terminal findByTerminalSNAndIotAppTypeId(String terminalSN, Long appType);

    Terminal findByResourceIdAndResourceSecretAndDataStatus(String resourceId, String resourceSecret, String dataStatus);

    List<Terminal> findByTerminalSNAndDataStatus(String terminalSN, String dataStatus);

    Terminal findTerminalByEquipmentCoding(String equipmentCoding);

    /**
     * Counts terminals whose specId is any in the list and whose state equals resourceState,
     * returning a Long.
     */
    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId in (:specId) AND resourceState= :resourceState")
    Long countBySpecIdAndResourceStateViaSQL(@Param(value = "specId") List<Long> specId,@Param(value = "resourceState") Long resourceState);

    List<Terminal> findByPositionId(Long positionId);

    /**
     * The key joins specId and dataStatus, e.g. 5 and "1" give "5_1". Writes clear this cache
     * entirely rather than by key.
     */
    @Cacheable(cacheNames = "terminalBySpecId",key = "#p0+'_'+#p1")
    List<Terminal> findBySpecIdAndDataStatus(Long specId, String dataStatus);

    List<Terminal> findByIotAppTypeId(Long iotAppTypeId);

    Terminal findByResourceIdAndSpecId(String resourceId, Long phoneSpecId);

    Terminal findByResourceIdAndCustomerId(String resourceId, Long customerId);

    List<Terminal> findBySpecIdAndCustomerIdAndResourceName(Long specId, Long customerId, String resourceName);

    List<Terminal> findBySpecIdAndCustomerIdAndResourceNameAndResourceIdNot(Long specId, Long customerId, String resourceName, String resourceId);

    List<Terminal> findBySpecIdAndTerminalSN(Long specId, String terminalSN);

    List<Terminal> findBySpecIdAndTerminalSNAndResourceIdNot(Long specId, String terminalSN, String resourceId);

    List<Terminal> findByImeiAndResourceIdNot(String imei, String resourceId);

    List<Terminal> findBySpecIdAndResourceState(Long specId, Long resourceState);

    List<Terminal> findByResourceIdIn(String[] resourceIds);

    int countBySpecId(Long specId);

    int countByResourceId(String resourceId);

    int countBySpecIdAndResourceState(Long specId, Long resourceState);

    int countBySpecIdAndCreateDateAfter(Long specId, Date createDate);

    Terminal findByImei(String imei);

    /**
     * Cached under the resourceId. save, delete and updateTerminal evict this key using the
     * terminal they receive, while deleteBatch clears the whole cache.
     */
    @Cacheable(cacheNames = "terminal", key = "#p0")
    Terminal findByResourceId(String resourceId);

    /**
     * Evicts the terminal by its resourceId and the resourceSpec entry by its specId after the
     * save returns, so a failed save leaves cached values untouched.
     */
    @Override
    @Caching(evict = {@CacheEvict(value = "terminal", key = "#p0.resourceId"),
            @CacheEvict(value = "resourceSpec", key = "#p0.specId"),
            @CacheEvict(value = "terminalBySpecId", allEntries = true)})
    <S extends Terminal> S save(S entity);

    @Override
    @Caching(evict = {@CacheEvict(value = "terminal", key = "#p0.resourceId"),
            @CacheEvict(value = "resourceSpec", key = "#p0.specId"),
            @CacheEvict(value = "terminalBySpecId", allEntries = true)})
    void delete(Terminal terminal);

    List<Terminal> findByImeiAndResourceIdIsNot(String imei, String resourceId);

    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId = ?1 AND resourceState= ?2")
    public int countBySpecIdAndResourceStateViaSQL(Long specId, Long resourceState);
    
    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE resourceState= ?1")
    public int countByResourceStateViaSQL(Long resourceState);

    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId = ?1 AND mgmtState= ?2")
    public int countBySpecIdAndMgmtStateViaSQL(Long specId, Long mgmtState);
    
    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE mgmtState= ?1")
    public int countByMgmtStateViaSQL(Long mgmtState);

    /**
     * Wraps the given text in % and matches it with LIKE against createDate, so any terminal whose
     * date text contains it is counted.
     */
    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId = ?1 AND createDate like concat('%', ?2, '%')")
    public int countBySpecIdAndCreateDateViaSQL(Long specId, String date);

    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId = ?1 ")
    public int countBySpecIdViaSQL(Long specId);


    /**
     * Bulk-deletes the listed terminals except those still present as resourceId in
     * TerminalRelation; e.g. for [a, b] where a has a relation, only b is removed. A bulk
     * statement names no single key, so all three caches are cleared.
     */
    @Modifying
    @Transactional
    @Query("delete from Terminal where resourceId in (?1) and resourceId not in (select resourceId from TerminalRelation where resourceId in (?1))")
    @Caching(evict = {@CacheEvict(value = "terminal", allEntries = true),
            @CacheEvict(value = "resourceSpec", allEntries = true),
            @CacheEvict(value = "terminalBySpecId", allEntries = true)})
    void deleteBatch(List<String> resourceId);

    @Modifying
    @Transactional
    @Query("UPDATE Terminal set resourceName= :#{#terminal.resourceName}, terminalSN= :#{#terminal.terminalSN}, specId=:#{#terminal.specId} ,positionId=:#{#terminal.positionId}  ,remarks=:#{#terminal.remarks} ,ip=:#{#terminal.ip} ,port=:#{#terminal.port} where resourceId = :#{#terminal.resourceId}")
    @Caching(evict = {@CacheEvict(value = "terminal", key = "#p0.resourceId"),
            @CacheEvict(value = "resourceSpec", key = "#p0.specId"),
            @CacheEvict(value = "terminalBySpecId", allEntries = true)})
    int updateTerminal(@Param("terminal") Terminal terminal);

    @Query("SELECT resourceName FROM Terminal WHERE resourceId = ?1")
    public String findResourceNameById(String id);

    /**
     * Matches a terminal whose iccid, imsi or msisdn equals the respective argument; as a
     * single-result finder it fails if more than one row matches.
     */
    Terminal findByIccidOrImsiOrMsisdn(String iccid, String imsi, String iotCardMsisdn);

    /**
     * count(*) > 0 turns the count into a Boolean that is true when some terminal has this name
     * and one of the listed types.
     */
    @Query("SELECT count(*) > 0  FROM Terminal WHERE resourceName = ?1 and resourceType in (?2)")
    Boolean existsByAssetNameAndResourceType(String assetName, List<String> noSIMTypes);

    @Query("SELECT count(*) > 0 FROM Terminal WHERE resourceId = ?1 and resourceType in (?2)")
    Boolean existsByAssetIdAndResourceType(String assetId, List<String> simResourceTypes);

    /**
     * The explicit null check is needed because NOT IN yields unknown for a null resourceType,
     * which would otherwise exclude such terminals.
     */
    @Query("SELECT count(*) > 0 FROM Terminal WHERE resourceId = ?1 and (resourceType not in (?2) or resourceType is null )")
    Boolean existsByAssetIdAndNotResourceType(String assetId, List<String> noSIMTypes);

    long countByResourceTypeIn(List<String> simResourceTypes);

    long countByResourceTypeInAndRegionId(List<String> simResourceTypes, String regionId);
}
