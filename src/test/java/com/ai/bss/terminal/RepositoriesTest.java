/*
 * Integration tests that boot the application's Spring context and drive all four repositories
 * against the real database. Before each test, the fixture empties the four tables, clears every
 * cache and saves four terminals. Each test then adds the relations or groups it needs and
 * compares sorted id lists, so database row order never matters. Derived deletes run inside the
 * TransactionTemplate so they execute within a transaction. Several tests read an entry into a
 * cache first, then check that a later write is visible.
 */
package com.ai.bss.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.bss.terminal.model.Group;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalGroupRelation;
import com.ai.bss.terminal.model.TerminalRelation;
import com.ai.bss.terminal.repository.GroupRepository;
import com.ai.bss.terminal.repository.TerminalGroupRelaRepository;
import com.ai.bss.terminal.repository.TerminalRelationRepository;
import com.ai.bss.terminal.repository.TerminalRepository;

import java.time.Year;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every job of the four repositories, through the application's own context against MariaDB.
 * R1 and R2 (spec 5) share name, SN, customer and imei; R3 (spec 6) and R4 (spec 7) differ.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
public class RepositoriesTest {

    @Autowired
    private TerminalRepository terminals;

    @Autowired
    private TerminalRelationRepository relations;

    @Autowired
    private GroupRepository groups;

    @Autowired
    private TerminalGroupRelaRepository terminalGroups;

    /**
     * Used to read, seed and clear named caches directly, so tests can check eviction without
     * going through the repositories.
     */
    @Autowired
    private CacheManager caches;

    @Autowired
    private TransactionTemplate transaction;

    /**
     * Runs before every test, so each test starts from the same four terminals with no relations,
     * no groups and nothing cached.
     */
    @Before
    public void fixture() {
        relations.deleteAllInBatch();
        terminals.deleteAllInBatch();
        groups.deleteAllInBatch();
        terminalGroups.deleteAllInBatch();
        // Clears every named cache so that an entry cached by an earlier test, such as terminal
        // R1, cannot be returned after the tables were emptied.
        caches.getCacheNames().forEach(name -> caches.getCache(name).clear());
        // Only R1 carries secret, app type 7, position 3, coding E1, MSISDN M1 and region X, so
        // lookups by these fields match exactly one row.
        Terminal r1 = terminal("R1", 5L, 1L, "A", "I");
        r1.setResourceSecret("secret");
        r1.setIotAppTypeId(7L);
        r1.setPositionId(3L);
        r1.setEquipmentCoding("E1");
        r1.setMsisdn("M1");
        r1.setRegionId("X");
        // Resulting rows: R1 has spec 5, state 1, type A, imei I; R2 has spec 5, state 2, type
        // null, imei I; R3 has spec 6, state 1, type A, imei I3; R4 has spec 7, state 1, type B,
        // no imei.
        terminals.saveAll(Arrays.asList(r1, terminal("R2", 5L, 2L, null, "I"), terminal("R3", 6L, 1L, "A", "I3"), terminal("R4", 7L, 1L, "B", null)));
    }

    /**
     * Builds an unsaved terminal whose resource and management states share one value, with
     * dataStatus "1" and a creation time of now. Only spec-5 terminals get the name "name", SN
     * "SN" and customer 9, which makes R1 and R2 duplicates of each other.
     */
    private static Terminal terminal(String resourceId, Long specId, Long state, String resourceType, String imei) {
        Terminal terminal = new Terminal();
        terminal.setResourceId(resourceId);
        terminal.setSpecId(specId);
        terminal.setResourceState(state);
        terminal.setMgmtState(state);
        terminal.setResourceType(resourceType);
        terminal.setImei(imei);
        terminal.setDataStatus("1");
        terminal.setCreateDate(new Date());
        // The Long is unboxed, so this compares by value; a null specId would throw
        // NullPointerException here.
        if (specId == 5L) {
            terminal.setResourceName("name");
            terminal.setTerminalSN("SN");
            terminal.setCustomerId(9L);
        }
        return terminal;
    }

    private static TerminalRelation relation(String resourceId, String relResourceId, String terminalRelType) {
        TerminalRelation relation = new TerminalRelation();
        relation.setResourceId(resourceId);
        relation.setRelResourceId(relResourceId);
        relation.setTerminalRelType(terminalRelType);
        return relation;
    }

    /**
     * Maps each entity to a string key and sorts the keys, so assertions do not depend on the
     * order in which the database returns rows.
     */
    private static <T> List<String> sorted(List<T> found, Function<T, String> key) {
        return found.stream().map(key).sorted().collect(Collectors.toList());
    }

    private static List<String> ids(List<Terminal> found) {
        return sorted(found, Terminal::getResourceId);
    }

    /**
     * Joins the two ids of a relation, for example A linked to B gives "AB".
     */
    private static List<String> pairs(List<TerminalRelation> found) {
        return sorted(found, relation -> relation.getResourceId() + relation.getRelResourceId());
    }

    /**
     * Calls main, which starts a second application context; the test passes if startup throws
     * nothing.
     */
    @Test
    public void startEnds() {
        TerminalApplication.main(new String[0]);
    }

    /**
     * The lookup by id is expected to cache under key R1, and the spec lookup under "5_1" (spec,
     * underscore, dataStatus). The test seeds resourceSpec by hand, then expects a single save to
     * evict all three entries. After R1 is re-cached and deleted, the final null shows that delete
     * also stops the cached R1 from being served.
     */
    @Test
    public void saveFindDeleteEvictTheCaches() {
        Terminal terminal = terminals.findByResourceId("R1");
        assertNotNull(caches.getCache("terminal").get("R1"));
        terminals.findBySpecIdAndDataStatus(5L, "1");
        assertNotNull(caches.getCache("terminalBySpecId").get("5_1"));
        caches.getCache("resourceSpec").put(5L, "spec");
        terminals.save(terminal);
        assertNull(caches.getCache("terminal").get("R1"));
        assertNull(caches.getCache("terminalBySpecId").get("5_1"));
        assertNull(caches.getCache("resourceSpec").get(5L));
        terminals.findByResourceId("R1");
        terminals.delete(terminal);
        assertNull(terminals.findByResourceId("R1"));
    }

    @Test
    public void findOneTerminalByItsIdentifiers() {
        // Each lookup reaches R1 through a different identifier. The ICCID/IMSI/MSISDN lookup
        // matches only through MSISDN M1, because R1's ICCID and IMSI are null.
        for (Terminal found : Arrays.asList(terminals.findByResourceIdAndDataStatus("R1", "1"),
                terminals.findByTerminalSNAndIotAppTypeId("SN", 7L),
                terminals.findByResourceIdAndResourceSecretAndDataStatus("R1", "secret", "1"),
                terminals.findTerminalByEquipmentCoding("E1"), terminals.findByResourceIdAndSpecId("R1", 5L),
                terminals.findByResourceIdAndCustomerId("R1", 9L), terminals.findByIccidOrImsiOrMsisdn("none", "none", "M1"))) {
            assertEquals("R1", found.getResourceId());
        }
        assertEquals("R3", terminals.findByImei("I3").getResourceId());
        // The dataStatus must match too, and every fixture row has "1", so "0" finds nothing.
        assertNull(terminals.findByResourceIdAndDataStatus("R1", "0"));
    }

    @Test
    public void listTerminals() {
        assertEquals(Arrays.asList("R1", "R2"), ids(terminals.findByTerminalSNAndDataStatus("SN", "1")));
        assertEquals(Arrays.asList("R1"), ids(terminals.findByPositionId(3L)));
        assertEquals(Arrays.asList("R1", "R2"), ids(terminals.findBySpecIdAndDataStatus(5L, "1")));
        assertEquals(Arrays.asList("R1"), ids(terminals.findByIotAppTypeId(7L)));
        assertEquals(Arrays.asList("R2"), ids(terminals.findBySpecIdAndResourceState(5L, 2L)));
        assertEquals(Arrays.asList("R1", "R3"), ids(terminals.findByResourceIdIn(new String[] {"R1", "R3"})));
        // A JPA Specification built inline adds the predicate specId = 6, which only R3 satisfies.
        assertEquals(Arrays.asList("R3"), ids(terminals.findAll((root, query, builder) -> builder.equal(root.get("specId"), 6L))));
    }

    @Test
    public void duplicateChecksExcludeTheEditedTerminal() {
        // Both spec-5 rows share spec, customer and name, so a plain duplicate check also returns
        // the terminal being edited. The ResourceIdNot variants leave it out: excluding R1 leaves
        // only R2.
        assertEquals(Arrays.asList("R1", "R2"), ids(terminals.findBySpecIdAndCustomerIdAndResourceName(5L, 9L, "name")));
        assertEquals(Arrays.asList("R2"), ids(terminals.findBySpecIdAndCustomerIdAndResourceNameAndResourceIdNot(5L, 9L, "name", "R1")));
        assertEquals(Arrays.asList("R1", "R2"), ids(terminals.findBySpecIdAndTerminalSN(5L, "SN")));
        assertEquals(Arrays.asList("R2"), ids(terminals.findBySpecIdAndTerminalSNAndResourceIdNot(5L, "SN", "R1")));
        assertEquals(Arrays.asList("R2"), ids(terminals.findByImeiAndResourceIdNot("I", "R1")));
        // IsNot behaves like Not here. Excluding R2 from the two imei-I rows leaves R1.
        assertEquals(Arrays.asList("R1"), ids(terminals.findByImeiAndResourceIdIsNot("I", "R2")));
    }

    @Test
    public void counts() {
        assertEquals(2, terminals.countBySpecId(5L));
        assertEquals(1, terminals.countByResourceId("R1"));
        assertEquals(1, terminals.countBySpecIdAndResourceState(5L, 2L));
        // 86400000 ms is one day, so both spec-5 rows, created moments ago by the fixture, fall
        // after the cutoff.
        assertEquals(2, terminals.countBySpecIdAndCreateDateAfter(5L, new Date(System.currentTimeMillis() - 86400000)));
        assertEquals(1, terminals.countBySpecIdAndResourceStateViaSQL(5L, 1L));
        // Spec list [5, 6] with state 1 counts R1 and R3. This overload's result is compared as a
        // Long.
        assertEquals(Long.valueOf(2), terminals.countBySpecIdAndResourceStateViaSQL(Arrays.asList(5L, 6L), 1L));
        // State 1 covers R1, R3 and R4; R2 has state 2.
        assertEquals(3, terminals.countByResourceStateViaSQL(1L));
        assertEquals(1, terminals.countBySpecIdAndMgmtStateViaSQL(5L, 2L));
        assertEquals(1, terminals.countByMgmtStateViaSQL(2L));
        // The date is matched by its year string. The fixture created both spec-5 rows this year,
        // so "1999" counts none.
        assertEquals(2, terminals.countBySpecIdAndCreateDateViaSQL(5L, Year.now().toString()));
        assertEquals(0, terminals.countBySpecIdAndCreateDateViaSQL(5L, "1999"));
        assertEquals(2, terminals.countBySpecIdViaSQL(5L));
        // Type A covers R1 and R3. Adding region X narrows the next count to R1 alone.
        assertEquals(2, terminals.countByResourceTypeIn(Arrays.asList("A")));
        assertEquals(1, terminals.countByResourceTypeInAndRegionId(Arrays.asList("A", "B"), "X"));
    }

    @Test
    public void updateTerminalWritesTheListedColumns() {
        // Loads R1 first so that a cached copy exists. The re-read after the update must then show
        // the new values rather than that copy.
        terminals.findByResourceId("R1");
        Terminal edit = terminal("R1", 6L, 2L, "B", null);
        edit.setResourceName("new");
        edit.setPositionId(4L);
        edit.setRemarks("remarks");
        edit.setIp("127.0.0.1");
        edit.setPort(80);
        assertEquals(1, terminals.updateTerminal(edit));
        Terminal found = terminals.findByResourceId("R1");
        // Name, SN (null in the edit), spec, position, remarks, ip and port take the edit's
        // values. Type stays A and state stays 1 although the edit carries B and 2, so those
        // columns are not written.
        assertEquals(Arrays.asList("new", null, 6L, 4L, "remarks", "127.0.0.1", 80, "A", 1L), Arrays.asList(found.getResourceName(),
                found.getTerminalSN(), found.getSpecId(), found.getPositionId(), found.getRemarks(), found.getIp(), found.getPort(),
                found.getResourceType(), found.getResourceState()));
        edit.setResourceId("unknown");
        // The update returns the number of rows changed, so an unknown id gives 0.
        assertEquals(0, terminals.updateTerminal(edit));
    }

    @Test
    public void deleteBatchKeepsLinkedTerminals() {
        // Links R1 to R4, so the batch delete is expected to skip R1 and remove only the unlinked
        // R3.
        relations.save(relation("R1", "R4", "t1"));
        // Caches R3 before the delete, so the later null also shows that the cached entry is no
        // longer served.
        assertNotNull(terminals.findByResourceId("R3"));
        terminals.deleteBatch(Arrays.asList("R1", "R3"));
        assertNotNull(terminals.findByResourceId("R1"));
        assertNull(terminals.findByResourceId("R3"));
    }

    @Test
    public void nameAndAssetChecks() {
        assertEquals("name", terminals.findResourceNameById("R1"));
        // R1 is named "name" and has type A, so the check succeeds only when A is in the list.
        assertTrue(terminals.existsByAssetNameAndResourceType("name", Arrays.asList("A")));
        assertFalse(terminals.existsByAssetNameAndResourceType("name", Arrays.asList("B")));
        assertTrue(terminals.existsByAssetIdAndResourceType("R1", Arrays.asList("A")));
        assertFalse(terminals.existsByAssetIdAndResourceType("R1", Arrays.asList("B")));
        assertFalse(terminals.existsByAssetIdAndNotResourceType("R1", Arrays.asList("A")));
        assertTrue(terminals.existsByAssetIdAndNotResourceType("R1", Arrays.asList("B")));
        // R2's type is null, and the test expects that to count as outside the list [A].
        assertTrue(terminals.existsByAssetIdAndNotResourceType("R2", Arrays.asList("A")));
    }

    @Test
    public void cachedRelationLookupsSeeLaterSaves() {
        // Runs the lookups while the table is empty, possibly caching empty results. The
        // assertions after the saves then require those empty results not to be served.
        assertEquals(0, relations.findByResourceId("A").size());
        assertEquals(0, relations.findByRelResourceId("B").size());
        assertEquals(0, relations.findByResourceIdAndRelResourceIdNotIn("A", "C").size());
        relations.save(relation("A", "B", "t1"));
        assertEquals(Arrays.asList("AB"), pairs(relations.findByResourceId("A")));
        assertEquals(Arrays.asList("AB"), pairs(relations.findByResourceIdAndRelResourceIdNotIn("A", "C")));
        relations.saveAll(Arrays.asList(relation("D", "B", "t1")));
        assertEquals(Arrays.asList("AB", "DB"), pairs(relations.findByRelResourceId("B")));
    }

    @Test
    public void relationLookupsAndCounts() {
        // The identity keys are generated on insert, so later lookups by key read them from the
        // returned list. Index 2 is the D-to-B relation.
        List<TerminalRelation> saved = relations.saveAll(Arrays.asList(relation("A", "B", "t1"), relation("A", "C", "t2"), relation("D", "B", "t2")));
        assertEquals(Arrays.asList("AB", "AC"), pairs(relations.findByResourceId("A")));
        assertEquals(Arrays.asList("AB", "DB"), pairs(relations.findByRelResourceId("B")));
        assertEquals(Arrays.asList("AB"), pairs(relations.findByRelResourceIdAndTerminalRelType("B", "t1")));
        assertEquals(Arrays.asList("AB"), pairs(relations.findByResourceIdAndRelResourceId("A", "B")));
        // The NotIn form excludes the related id B, so of A's two links only A-to-C remains.
        assertEquals(Arrays.asList("AC"), pairs(relations.findByResourceIdAndRelResourceIdNotIn("A", "B")));
        assertEquals("D", relations.findByTerminalRelId(saved.get(2).getTerminalRelId()).getResourceId());
        assertEquals(Arrays.asList("AB", "DB"), pairs(relations.findTerminalRelationByTerminalRelIdIn(
                new Long[] {saved.get(0).getTerminalRelId(), saved.get(2).getTerminalRelId()})));
        assertEquals(2, relations.countByResourceId("A"));
        assertTrue(relations.existsByResourceIdAndTerminalRelType("A", "t2"));
        // D's only link has type t2, so asking for t1 finds nothing.
        assertFalse(relations.existsByResourceIdAndTerminalRelType("D", "t1"));
        assertTrue(relations.existsByRelResourceIdAndTerminalRelType("B", "t2"));
    }

    @Test
    public void deleteRelations() {
        // Seven relations, each deleted by a different path below. G has two links so that the
        // type-filtered delete can be shown to keep G-to-J of type t2.
        relations.saveAll(Arrays.asList(relation("A", "B", "t1"), relation("C", "D", "t1"), relation("E", "F", "t1"),
                relation("G", "H", "t1"), relation("G", "J", "t2"), relation("K", "L", "t1"), relation("M", "N", "t1")));
        // Caches the lookup for L before its relation is deleted, so the check after the batch
        // delete also covers eviction.
        assertEquals(1, relations.findByRelResourceId("L").size());
        // The four derived deletes remove A-to-B by resourceId, C-to-D by relResourceId, E-to-F
        // through the In list, and G-to-H by resourceId plus type t1.
        transaction.execute(status -> {
            relations.deleteByResourceId("A");
            relations.deleteByRelResourceId("D");
            relations.deleteByResourceIdIn(Arrays.asList("E"));
            relations.deleteByResourceIdAndTerminalRelType("G", "t1");
            return null;
        });
        // Removes K-to-L, where L appears only as the related id.
        relations.deleteBatch(Arrays.asList("L"));
        assertEquals(0, relations.findByRelResourceId("L").size());
        relations.deleteAll(relations.findByResourceId("M"));
        // Deleting M's fetched entities removes M-to-N, which leaves only G-to-J.
        assertEquals(Arrays.asList("GJ"), pairs(relations.findAll()));
    }

    /**
     * Saves a group and returns its generated id, so that child groups can point at their parent
     * through upGroupId.
     */
    private Long group(Long upGroupId, String groupName, String groupFullId) {
        Group group = new Group();
        group.setUpGroupId(upGroupId);
        group.setGroupName(groupName);
        group.setGroupFullId(groupFullId);
        return groups.save(group).getGroupId();
    }

    @Test
    public void groupTree() {
        // Builds the tree east, then east-a and west under it, then east-b under east-a. Full ids
        // are dotted paths from the root.
        Long root = group(0L, "east", "1");
        Long child = group(root, "east-a", "1.2");
        group(root, "west", "1.3");
        group(child, "east-b", "1.2.4");
        Function<List<Group>, List<String>> names = found -> sorted(found, Group::getGroupName);
        assertEquals(Arrays.asList("east-a", "west"), names.apply(groups.findByUpGroupId(root)));
        // Of root's two children, only east-a matches the name prefix east.
        assertEquals(Arrays.asList("east-a"), names.apply(groups.findByUpGroupIdAndAndGroupNameLike(root, "east%")));
        assertEquals(Arrays.asList("east", "east-a", "east-b"), names.apply(groups.findByGroupNameLike("east%")));
        // The prefix 1.2 matches east-a's path and its descendant east-b.
        assertEquals(Arrays.asList("east-a", "east-b"), names.apply(groups.findByGroupFullIdLike("1.2%")));
        assertEquals(Arrays.asList("west"), names.apply(groups.findAll((Specification<Group>) (group, query, builder) ->
                builder.equal(group.get("groupName"), "west"))));
    }

    @Test
    public void terminalsInGroups() {
        // Each string holds a one-digit group id followed by a resource id, so "1R1" links group 1
        // to R1.
        for (String groupAndTerminal : Arrays.asList("1R1", "1R2", "2R3")) {
            TerminalGroupRelation relation = new TerminalGroupRelation();
            relation.setGroupId(Long.valueOf(groupAndTerminal.substring(0, 1)));
            relation.setResourceId(groupAndTerminal.substring(1));
            terminalGroups.save(relation);
        }
        // Deleting group 1's links removes R1 and R2, so exactly one link, R3 in group 2, is left.
        transaction.execute(status -> {
            terminalGroups.deleteByGroupId(1L);
            return null;
        });
        List<TerminalGroupRelation> left = terminalGroups.findAll((Specification<TerminalGroupRelation>) (relation, query, builder) ->
                builder.equal(relation.get("groupId"), 2L));
        assertEquals("R3", left.get(0).getResourceId());
        assertEquals(1, terminalGroups.count());
    }
}
