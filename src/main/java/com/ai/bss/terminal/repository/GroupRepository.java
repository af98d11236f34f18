/*
 * Spring Data JPA repository for Group entities, with name-derived finders that look groups up by
 * parent id, name pattern or full-id pattern.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Group;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupRepository extends JpaRepository<Group, Serializable>, JpaSpecificationExecutor {

    List<Group> findByUpGroupId(Long upGroupId);

    List<Group> findByUpGroupIdAndAndGroupNameLike(Long upGroupId, String groupName);
    
    /**
     * Like finders use the argument as the pattern itself, so callers add any % wildcards, e.g.
     * "abc%" for names starting with abc.
     */
    List<Group> findByGroupNameLike(String groupName);

    List<Group> findByGroupFullIdLike(String groupFullId);
}
