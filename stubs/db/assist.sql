-- Stand-in for the ASSIST database (Microsoft SQL Server): proposal and visit tracking, plan
-- windows and the HST parallel opportunities, with the stored procedure orbits_charged as an H2
-- alias, for H2 in MODE=MSSQLServer. Loaded afresh by stubs/db/h2.sh start; times near today are
-- made at load time.
DROP ALL OBJECTS;

-- Proposals (hst.StatusServerImpl, ProposalSizeQuery). init_submit is text, as the queries compare
-- it with '01/01/1980'. A proposal's relatives share its parent_prop_id (or have it as their own id).
CREATE TABLE prop_track (prop_id INT PRIMARY KEY, cycle INT, parent_prop_id INT, init_submit CHAR(10),
    belsavel_edit_number INT, curr_external_orbits INT, curr_internal_orbits INT, curr_parallel_orbits INT,
    pc VARCHAR(60));
INSERT INTO prop_track VALUES
    (14000, 30, NULL, '02/01/2022', 3, 5, 0, 0, 'Nora Quinn'),
    (15000, 31, 14000, '03/15/2023', 4, 20, 2, 5, 'Nora Quinn'),
    (15001, 31, 14000, '03/20/2023', 0, 6, 0, 1, 'Sam Okafor'),
    (15002, 31, NULL, '04/01/2023', -1, 3, 0, 0, NULL);

-- Visits (scheduling units) and their status; est_orbits is the estimated size.
CREATE TABLE su_track (prop_id INT, visit_id VARCHAR(2), status VARCHAR(20), est_orbits INT);
INSERT INTO su_track VALUES
    (15000, '01', 'scheduling', 2),     -- starts within a week: execution imminent
    (15000, '02', 'scheduling', 3),     -- on the flight calendar: baselined
    (15000, '03', 'Scheduling', 1),     -- assigned to a week: reserved
    (15000, '04', 'scheduling', 2),     -- today is in its (shifted) plan window: about to schedule
    (15000, '05', 'scheduling', 1),     -- off the base, window of an old LRP, no week: flight ready
    (15000, '06', 'completed', 2),
    (15000, '07', 'failed', 1),
    (15000, '08', 'withdrawn', 4),
    (15000, '09', 'PI', 1),
    (15000, '10', 'implementation', 2),
    (15000, '11', 'on hold', 1),        -- no such status: error
    (15000, '12', NULL, 1),             -- no status: unknown
    (15000, '13', 'scheduling', 0),     -- a plan window that is no date: error
    (14000, '01', 'completed', 5),
    (15001, '01', 'failed', 2),
    (15001, '02', 'completed', 3),
    (15001, '03', 'PI', 1),
    (15002, '01', 'PI', 3);

CREATE TABLE failed_visits (prop_id INT, visit_id VARCHAR(2), orbits_approved INT);
INSERT INTO failed_visits VALUES (15000, '07', 1), (15001, '01', 2);

CREATE TABLE restricted_visit (prop_id INT, visit_id VARCHAR(2), usage VARCHAR(20));
INSERT INTO restricted_visit VALUES (15000, '10', 'CALIBRATION'), (15001, '02', 'CALIBRATION'), (15000, '06', 'SPECIAL');

-- Orbits charged to each visit; orbits_charged @prop_id sums them and fails for a proposal with none.
CREATE TABLE charged_orbits (prop_id INT, visit_id VARCHAR(2), orbits INT);
INSERT INTO charged_orbits VALUES (15000, '06', 2), (15000, '07', 1), (14000, '01', 5);

CREATE ALIAS orbits_charged AS $$
int orbitsCharged(java.sql.Connection iConnection, int iPropID) throws java.sql.SQLException {
    java.sql.PreparedStatement lQuery = iConnection.prepareStatement("select sum(orbits) from charged_orbits where prop_id = ?");
    lQuery.setInt(1, iPropID);
    java.sql.ResultSet lResult = lQuery.executeQuery();
    lResult.next();
    int lOrbits = lResult.getInt(1);
    if (lResult.wasNull()) {
        throw new java.sql.SQLException("No orbits charged to proposal " + iPropID);
    }
    return lOrbits;
}
$$;

-- Long-range plans: the released one is the latest; plan windows as yyyy.DDD:HH:mm:ss text.
CREATE TABLE lrp_released_cat (lrp_name VARCHAR(20), base_time TIMESTAMP);
INSERT INTO lrp_released_cat VALUES ('LRP_OLD', DATEADD('DAY', -60, LOCALTIMESTAMP)), ('LRP_NOW', DATEADD('DAY', -5, LOCALTIMESTAMP));

CREATE TABLE user_constants (calendar_t_minus INT);
INSERT INTO user_constants VALUES (7);

CREATE TABLE plan_windows (sunit_id VARCHAR(7), lrp_name VARCHAR(20), window_begin VARCHAR(17), window_end VARCHAR(17));
INSERT INTO plan_windows VALUES
    ('1500004', 'LRP_NOW', FORMATDATETIME(DATEADD('DAY', -40, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss'), FORMATDATETIME(DATEADD('DAY', -30, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss')),
    ('1500004', 'LRP_NOW', FORMATDATETIME(DATEADD('DAY', 3, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss'), FORMATDATETIME(DATEADD('DAY', 20, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss')),
    ('1500005', 'LRP_OLD', FORMATDATETIME(DATEADD('DAY', 3, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss'), FORMATDATETIME(DATEADD('DAY', 20, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss')),
    ('1500005', 'LRP_NOW', FORMATDATETIME(DATEADD('DAY', 10, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss'), FORMATDATETIME(DATEADD('DAY', 30, LOCALTIMESTAMP), 'yyyy.DDD:HH:mm:ss')),
    ('1500013', 'LRP_NOW', 'next week', 'later');

-- HST parallel opportunities (OpportunityServerImpl), per par set; the baseline par set is the
-- latest baselined one.
CREATE TABLE par_set (par_set_id INT PRIMARY KEY, base_date DATE, baselined CHAR(1));
INSERT INTO par_set VALUES (1, '2023-01-10', 'Y'), (2, '2024-01-10', 'Y'), (3, '2025-01-10', 'N');

CREATE TABLE par_opportunity (opp_id VARCHAR(12), par_set_id INT, target_descrip VARCHAR(60), target_ra DOUBLE,
    target_dec DOUBLE, status VARCHAR(12), show_in_apt CHAR(1), cycle INT);
INSERT INTO par_opportunity VALUES
    ('OPP-A', 2, 'NGC 1234 outskirts', 10.5, -20.25, 'available', 'Y', 31),
    ('OPP-B', 2, 'Deep field east', 150.125, 2.5, 'available', 'Y', 32),
    ('OPP-C', 2, 'Engineering field', 30.0, 10.0, 'available', 'N', 31),
    ('OPP-D', 2, 'Cluster core', 200.75, 45.5, 'matched', 'Y', 31),
    ('OPP-A', 1, 'NGC 1234 outskirts', 10.5, -20.25, 'available', 'Y', 31),
    ('OPP-E', 1, 'Old south field', 60.0, -60.0, 'available', 'Y', 31);

CREATE TABLE opportunity_orbit (opp_id VARCHAR(12), par_set_id INT, orbit_num INT, avail_vis_dur INT, status VARCHAR(12));
INSERT INTO opportunity_orbit VALUES
    ('OPP-A', 2, 1, 40, 'available'), ('OPP-A', 2, 2, 30, 'matched'), ('OPP-A', 2, 3, 35, 'available'),
    ('OPP-B', 2, 1, 50, 'available'),
    ('OPP-D', 2, 1, 45, 'matched'), ('OPP-D', 2, 2, 20, 'available'),
    ('OPP-A', 1, 1, 38, 'available'), ('OPP-E', 1, 1, 25, 'available');

CREATE TABLE opportunity_readout (opp_id VARCHAR(12), par_set_id INT, orbit_num INT, readout_start INT, readout_end INT);
INSERT INTO opportunity_readout VALUES
    ('OPP-A', 2, 1, 100, 200), ('OPP-A', 2, 1, 300, 400), ('OPP-A', 2, 3, 50, 60),
    ('OPP-D', 2, 1, 10, 20), ('OPP-D', 2, 2, 5, 15), ('OPP-A', 1, 1, 0, 90);

-- Observations matched to an opportunity, and the orbits they were matched in.
CREATE TABLE parallel_visit (obs_id VARCHAR(12), opp_id VARCHAR(12));
INSERT INTO parallel_visit VALUES ('IBX101010', 'OPP-D'), ('IBX101020', 'OPP-D'), ('IBX201010', 'OPP-A');

CREATE TABLE par_orb_match (obs_id VARCHAR(12), opp_id VARCHAR(12), par_set_id INT, orbit_num INT);
INSERT INTO par_orb_match VALUES ('IBX101010', 'OPP-D', 2, 1);
