-- Stand-in for the PPS database (Microsoft SQL Server): JWST programs, visits, exposures and the
-- pure-parallel slots, as jwst.StatusServerImpl and PureParallelSlotServerImpl read them, for H2 in
-- MODE=MSSQLServer. Loaded afresh by stubs/db/h2.sh start. VALUE is a keyword of H2: the server's
-- JDBC URL sets NON_KEYWORDS=VALUE, as this script does.
SET NON_KEYWORDS VALUE;
DROP ALL OBJECTS;

-- Programs: cycle, edit number, allocations (hours) and the program coordinator's name.
CREATE TABLE program_track (program INT PRIMARY KEY, observing_cycle INT, belsavel_edit_number INT,
    external_allocation REAL, internal_allocation REAL, parallel_allocation REAL, pc VARCHAR(60));
INSERT INTO program_track VALUES (1234, 3, 7, 25.5, 1.5, 10.0, 'Sam Okafor'), (2345, 2, 0, 4.0, 0.0, 0.0, NULL);

-- Failed visits and the repeat time granted to them (only APPROVED counts).
CREATE TABLE failed_visit (visit_id VARCHAR(11), repeat_program INT, repeat_duration REAL, wopr_decision VARCHAR(12));
INSERT INTO failed_visit VALUES ('01234001002', 1234, 2.5, 'APPROVED'), ('01234002001', 1234, 4.0, 'REJECTED');

-- Visits (program, observation, visit as 5+3+3 digits) and their status.
CREATE TABLE visit_track (program INT, visit_id VARCHAR(11), visit_status VARCHAR(20));
INSERT INTO visit_track VALUES
    (1234, '01234001001', 'SCHEDULED'), (1234, '01234001002', 'COMPLETED'), (1234, '01234002001', 'FLIGHT_READY'),
    (1234, '01234003001', 'IMPLEMENTATION'), (1234, '01234004001', 'WITHDRAWN'), (1234, '01234005001', 'PI'),
    (1234, '01234006001', 'PI'), (1234, '01234007001', 'IMPLEMENTATION');

-- Visits: template, parallels, data volume and the overheads (seconds).
CREATE TABLE visit (visit_id VARCHAR(11) PRIMARY KEY, program INT, observation INT, visit INT, template VARCHAR(40),
    parallels_allowed CHAR(1), data_volume REAL, number_of_scas INT, science_duration INT, overhead_duration INT,
    slew_duration INT, scheduling_duration INT, charged_duration INT, initial_overhead_duration INT,
    realtime_handoff_duration INT);
INSERT INTO visit VALUES
    ('01234001001', 1234, 1, 1, 'NIRCam Imaging', 'N', 10.5, 10, 3000, 900, 600, 4500, 4800, 300, 0),
    ('01234001002', 1234, 1, 2, 'NIRCam Imaging', 'N', 8.0, 10, 2000, 800, 500, 3300, 3500, 300, 0),
    ('01234002001', 1234, 2, 1, 'NIRSpec MultiObject Spectroscopy', 'N', 4.25, 2, 5000, 1200, 700, 6900, 7200, 400, 60),
    ('01234003001', 1234, 3, 1, 'NIRCam Imaging', 'Y', 20.0, 10, 4000, 1000, 650, 5650, 6000, 300, 0),
    ('01234004001', 1234, 4, 1, 'MIRI Imaging', 'Y', 1.0, 1, 600, 300, 400, 1300, 1400, 300, 0),
    ('01234005001', 1234, 5, 1, 'MIRI Imaging', 'Y', 2.5, 1, 1500, 500, 550, 2550, 2700, 300, 0),
    ('01234006001', 1234, 6, 1, 'NIRSpec IFU Spectroscopy', 'Y', 3.0, 2, 1800, 600, 500, 2900, 3000, 300, 0),
    ('01234007001', 1234, 7, 1, 'NIRCam Imaging', 'N', 6.0, 10, 2400, 700, 450, 3550, 3700, 300, 0);

CREATE TABLE instruments (visit_id VARCHAR(11), prime_si VARCHAR(10), serial_si VARCHAR(10), parallel_si VARCHAR(10));
INSERT INTO instruments VALUES
    ('01234003001', 'NIRCAM', NULL, 'NIRISS'), ('01234005001', 'MIRI', NULL, NULL),
    ('01234006001', 'NIRSPEC', NULL, NULL), ('01234007001', 'NIRCAM', NULL, NULL);

CREATE TABLE target (program INT, target_id INT, target_name VARCHAR(40));
INSERT INTO target VALUES (1234, 1, 'HUDF'), (1234, 2, 'NGC-6543');

CREATE TABLE fixed_target (program INT, target_id INT, ra_computed REAL, dec_computed REAL);
INSERT INTO fixed_target VALUES (1234, 1, 53.1625, -27.7914), (1234, 2, 269.6391, 66.6331);

-- Exposures: the SCIENCE ones of the first visit file give a visit's pointings; each has the
-- pure-parallel slot (seconds) its pointing leaves.
CREATE TABLE exposures (program INT, visit_id VARCHAR(11), target_id INT, pointing_type VARCHAR(12),
    visit_file_sequence INT, pointing_sequence_number INT, external_parallel_slot_duration INT,
    dark_parallel_slot_duration INT, v2 REAL, v3 REAL, ideal_x_position REAL, ideal_y_position REAL,
    AperName VARCHAR(30), dither_point_index INT, exposure_spec_order_number INT);
INSERT INTO exposures VALUES
    (1234, '01234001001', 1, 'TARGET_ACQ', 1, 1, 0, 0, 0, 0, 0, 0, 'NRCA5_FULL', 1, 1),
    (1234, '01234001001', 1, 'SCIENCE', 1, 2, 0, 0, 0, 0, 0, 0, 'NRCA5_FULL', 1, 2),
    (1234, '01234001001', 1, 'SCIENCE', 1, 3, 0, 0, 0, 0, 0, 0, 'NRCA5_FULL', 2, 2),
    (1234, '01234001001', 1, 'SCIENCE', 1, 4, 0, 0, 0, 0, 0, 0, 'NRCA5_FULL', 3, 2),
    (1234, '01234001001', 1, 'SCIENCE', 2, 5, 0, 0, 0, 0, 0, 0, 'NRCA5_FULL', 1, 3),
    (1234, '01234001002', 1, 'SCIENCE', 1, 1, 0, 0, 0, 0, 0, 0, 'NRCA5_FULL', 1, 1),
    (1234, '01234002001', 2, 'SCIENCE', 1, 1, 0, 0, 0, 0, 0, 0, 'NRS_FULL_MSA', 1, 1),
    (1234, '01234002001', 2, 'SCIENCE', 1, 2, 0, 0, 0, 0, 0, 0, 'NRS_FULL_MSA', 2, 1),
    (1234, '01234003001', 1, 'SCIENCE', 1, 1, 120, 60, -0.5, -492.0, 1024.5, 1024.5, 'NRCALL_FULL', 1, 1),
    (1234, '01234003001', 1, 'SCIENCE', 1, 2, 30, 30, -0.5, -492.0, 1024.5, 1024.5, 'NRCALL_FULL', 2, 1),
    (1234, '01234003001', 1, 'SCIENCE', 1, 3, 200, 100, 0.5, -491.5, 1030.0, 1020.0, 'NRCALL_FULL', 1, 2),
    (1234, '01234005001', 2, 'SCIENCE', 1, 1, 90, 45, -433.0, -375.0, 512.0, 512.0, 'MIRIM_FULL', 1, 1),
    (1234, '01234006001', 2, 'SCIENCE', 1, 1, 500, 250, 378.0, -428.0, 15.0, 15.0, 'NRS_FULL_IFU', 1, 1),
    (1234, '01234007001', 1, 'SCIENCE', 1, 1, 400, 200, -0.5, -492.0, 1024.5, 1024.5, 'NRCALL_FULL', 1, 1);

-- Pure-parallel slots attached to, and assigned to, a parallel program.
CREATE TABLE pure_parallel_visit_attachment (prime_visit_id VARCHAR(11), pointing_sequence_number INT, parallel_program INT);
INSERT INTO pure_parallel_visit_attachment VALUES ('01234003001', 3, 4321);
CREATE TABLE pure_parallel_assignment (prime_visit_id VARCHAR(11), pointing_sequence_number INT, parallel_program INT);
INSERT INTO pure_parallel_assignment VALUES ('01234003001', 1, 4321), ('01234003001', 3, 4321), ('01234005001', 1, 4400);

CREATE TABLE link (program INT, link_id VARCHAR(10));
INSERT INTO link VALUES (1234, 'L1'), (1234, 'L2'), (2345, 'L9');

-- When a visit executed, and at which V3 position angle.
CREATE TABLE visit_execution (program INT, visit_id VARCHAR(11), executed_start_time TIMESTAMP, v3_pa REAL);
INSERT INTO visit_execution VALUES (1234, '01234001002', '2024-05-01 10:00:00', 123.4);

-- Limited-access (exclusive access) settings of a program.
CREATE TABLE limited_access_permission (program INT, entity VARCHAR(30), parameter VARCHAR(40), value VARCHAR(20));
INSERT INTO limited_access_permission VALUES
    (1234, 'program', 'exclusive_access_period', '12'), (1234, 'observation 2', 'exclusive_access_period', '0');

-- GTO time: an investigator's own (benefactor 0) and time given by another (ProPer unique IDs).
CREATE TABLE gto_allocation (investigator INT, benefactor INT);
INSERT INTO gto_allocation VALUES (1003, 0), (1003, 1001), (1002, 0);

CREATE TABLE nirspec_msa_selected_angle (program INT, visit_id VARCHAR(11), angle REAL);
INSERT INTO nirspec_msa_selected_angle VALUES (1234, '01234002001', 42.5), (1234, '01234003001', 130.25);
