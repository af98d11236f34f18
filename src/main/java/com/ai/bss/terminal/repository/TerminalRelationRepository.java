/*
 * Spring Data JPA repository for terminal relations that caches most lookups in three Spring
 * caches and clears all three on each write method it declares. Finders keyed by resourceId use
 * the TerminalRelation cache, those keyed by relResourceId use TerminalRelationByRelResourceId,
 * and the NotIn finder has its own cache. The uncached finders, counts and exists checks always
 * read the database.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalRelation;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface TerminalRelationRepository extends JpaRepository<TerminalRelation, Long> {
    /**
     * Every write clears all three lookup caches entirely, because cached lists are keyed by id
     * combinations that one argument cannot name.
     */
    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    void deleteByResourceId(String resourceId);

    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    void deleteByRelResourceId(String relResourceId);

    /**
     * Evictions run after the delete returns, so a delete that throws leaves cached lists in
     * place.
     */
    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    void deleteByResourceIdIn(Iterable<String> resourceIds);

    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    void deleteByResourceIdAndTerminalRelType(String resourceId, String terminalRelType);

    /**
     * Keyed by resourceId alone, while findByResourceIdAndRelResourceId shares this cache with a
     * composite key, e.g. "r1" here versus "r1_r2" there.
     */
    @Cacheable(cacheNames = "TerminalRelation", key = "#p0")
    List<TerminalRelation> findByResourceId(String resourceId);

    /**
     * The key joins both arguments with an underscore, so resourceId r1 and condition r9 are
     * cached under "r1_r9"; the second argument is a single String, not a collection.
     */
    @Cacheable(cacheNames = "TerminalRelationByRelResourceIdNotIn", key = "#p0+'_'+#p1")
    List<TerminalRelation> findByResourceIdAndRelResourceIdNotIn(String resourceId, String notInCondition);

    @Cacheable(cacheNames = "TerminalRelationByRelResourceId", key = "#p0")
    List<TerminalRelation> findByRelResourceId(String relResourceId);

    /**
     * Shares the cache of findByRelResourceId, and the composite key "x_t" keeps its entries apart
     * from the single-id key "x".
     */
    @Cacheable(cacheNames = "TerminalRelationByRelResourceId", key = "#p0+'_'+#p1")
    List<TerminalRelation> findByRelResourceIdAndTerminalRelType(String relResourceId, String terminalRelType);

    /**
     * Not held in any Spring cache, so the cache evictions below do not concern it.
     */
    TerminalRelation findByTerminalRelId(Long terminalRelId);

    @Cacheable(cacheNames = "TerminalRelation", key = "#p0+'_'+#p1")
    List<TerminalRelation> findByResourceIdAndRelResourceId(String resourceId, String relResourceId);

    List<TerminalRelation> findTerminalRelationByTerminalRelIdIn(Long[] terminalRelIds);

    long countByResourceId(String resourceId);

    boolean existsByResourceIdAndTerminalRelType(String resourceId, String terminalRelType);

    boolean existsByRelResourceIdAndTerminalRelType(String relResourceId, String terminalRelType);

    @Modifying
    @Transactional
    @Query("delete from TerminalRelation where relResourceId in (?1) ")
    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    void deleteBatch(List<String> relResourceId);

    /**
     * Redeclared only to attach the cache evictions to the inherited bulk delete.
     */
    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    void deleteAll(Iterable<? extends TerminalRelation> entities);

    /**
     * Clearing all three caches on every save makes the next lookup read the database, whichever ids
     * the saved relation touched.
     */
    @Override
    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    <S extends TerminalRelation> S save(S entity);

    /**
     * Applies the same eviction of all three caches as save, once after the whole batch is
     * written.
     */
    @Override
    @Caching(evict = {@CacheEvict(value = {"TerminalRelationByRelResourceId"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelationByRelResourceIdNotIn"}, allEntries = true),
            @CacheEvict(value = {"TerminalRelation"}, allEntries = true)})
    <S extends TerminalRelation> List<S> saveAll(Iterable<S> entities);

}
