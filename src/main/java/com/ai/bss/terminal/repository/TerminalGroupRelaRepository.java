/*
 * Spring Data JPA repository for terminal-to-group relation rows, adding one removal by group id.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalGroupRelation;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TerminalGroupRelaRepository extends JpaRepository<TerminalGroupRelation, Serializable>, JpaSpecificationExecutor {

    /**
     * Derived deletes load every matching relation and remove each one.
     */
    public void deleteByGroupId(Long groupId);

}
