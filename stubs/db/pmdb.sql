-- Stand-in for the PMDB database (Microsoft SQL Server): the scheduling units on the flight
-- calendars and the week pool, as hst.StatusServerImpl reads them, for H2 in MODE=MSSQLServer.
-- Loaded afresh by stubs/db/h2.sh start; start times near today are made at load time.
DROP ALL OBJECTS;

-- The name of the operational (global) base.
CREATE TABLE pm_constants (global_name VARCHAR(20));
INSERT INTO pm_constants VALUES ('GLOBAL');

-- Calendars (name, version) of each base.
CREATE TABLE wbase_cat (base_name VARCHAR(20), ccl_name VARCHAR(20), ccl_vers INT);
INSERT INTO wbase_cat VALUES ('GLOBAL', 'CAL_A', 1), ('GLOBAL', 'CAL_OLD', 2), ('TEST', 'CAL_T', 1);

-- Scheduling units (proposal and visit, e.g. 1500001) on a calendar; beg_tim in seconds from
-- 1980-01-01 (0: not scheduled), sched_roll in degrees, offbase 'Y' when taken off the base.
CREATE TABLE wistat_sunit (sunit_id VARCHAR(7), cc_or_sms_na VARCHAR(20), cc_or_sms_vn INT, sunit_status INT,
    beg_tim BIGINT, sched_roll DOUBLE, offbase CHAR(1));
INSERT INTO wistat_sunit VALUES
    ('1500001', 'CAL_A', 1, 3, DATEDIFF('SECOND', TIMESTAMP '1980-01-01 00:00:00', LOCALTIMESTAMP) + 2 * 86400, 123.5, 'N'),
    ('1500002', 'CAL_A', 1, 2, DATEDIFF('SECOND', TIMESTAMP '1980-01-01 00:00:00', LOCALTIMESTAMP) + 30 * 86400, 80.0, 'N'),
    ('1500003', 'CAL_T', 1, 3, DATEDIFF('SECOND', TIMESTAMP '1980-01-01 00:00:00', LOCALTIMESTAMP) + 86400, 10.0, 'N'),
    ('1500004', 'CAL_A', 1, 1, 0, NULL, 'N'),
    ('1500005', 'CAL_A', 1, 3, DATEDIFF('SECOND', TIMESTAMP '1980-01-01 00:00:00', LOCALTIMESTAMP) + 86400, 200.0, 'Y'),
    ('1500006', 'CAL_OLD', 2, 5, 1400000000, 45.25, 'N');

-- Scheduling units assigned to a week of the long-range plan ('' when not yet assigned).
CREATE TABLE qsched_pool (sunit_id VARCHAR(7), week_id VARCHAR(10));
INSERT INTO qsched_pool VALUES ('1500003', '2025W40'), ('1500005', '');
