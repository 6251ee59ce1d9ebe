/*
 * Raw SQL text for reading schedules, triggers, contacts, groups, events and SMS templates, held
 * as public static strings. Several end at their From or join clause with no Where or Order so
 * conditions can be appended, and each ? is a positional bind argument. The column order of each
 * Select lines up with the indexes the mappers read, so reordering columns here changes what those
 * mappers fill in.
 */
package com.garvitro.aapi.db;

public class SQLs {

	private SQLs() {

	}

	/**
	 * Each row pairs one schedule with one of its contacts, so a schedule with three contacts
	 * comes back three times; columns 0-2, 8-16 and 18 are schedule fields and 3-7 and 17 are
	 * contact fields, the layout SchMapper reads.
	 */
	public static String sel_sch = "Select s._id,s.event_name,s.event_date, c._id, c.display_name, "
			+ "c.contact_no,c.phone_id,c.fb_id, s.trigger_type,s.trigger,s.trigger_time1,s.trigger_time2, "
			+ "s.tmpl,s.status,s.start_from,s.auto_send,s.remind_before , c.is_group,s.stop_date " + "From sch s inner join sch_contact sc" + " ON (s._id=sc.sch_id) "
			+ " inner join contact c ON(sc.contact_id=c._id)";

	/**
	 * Same join as sel_sch with fewer columns, so the indexes differ: display_name is column 3
	 * here, not 4.
	 */
	public static String sel_sch_search = "Select s._id,s.event_name,s.event_date, c.display_name, "
			+ "c.contact_no, " + " s.trigger_type,s.trigger,s.trigger_time1,s.trigger_time2, "
			+ "s.tmpl, c.is_group,s.stop_date " + "From sch s inner join sch_contact sc" + " ON (s._id=sc.sch_id)"
			+ " inner join contact c ON(sc.contact_id=c._id)";

	/**
	 * One row per contact name, number and event name, giving the earliest next_due and how many
	 * schedules share that key, the five columns SchGroupMapper reads.
	 */
	public static String sel_sch_search_full = "Select c.display_name as name,"
			+ " c.contact_no as contactNo, Min(s.next_due) as nextDue,s.event_name, count(*) as count  "
			+ "From sch s inner join sch_contact sc" + " ON (s._id=sc.sch_id)"
			+ "  inner join contact c ON(sc.contact_id=c._id) Group by c.display_name, c.contact_no,s.event_name ";

	public static String sel_attempt_count = "Select attempt from trigger where _id=?";

	public static String sel_sch_export = "Select c.display_name as contact_name, "
			+ " c.contact_no as contact_no, s.event_name as event, s.event_date as eventDate, s.trigger_type as type,s.trigger as trigger ,s.trigger_time1 as time1, s.tmpl as message "
			+ " From sch s inner join sch_contact sc" + " ON (s._id=sc.sch_id)"
			+ " inner join contact c ON(sc.contact_id=c._id) Order by c.display_name ";

	/**
	 * Counts links between a given schedule and contact; a non-zero result means the link already
	 * exists.
	 */
	public static String sel_sch_dup = "Select count(*) From sch_contact s Where sch_id = ? and contact_id = ? ";

	/**
	 * Compares upper(event_name) with the argument, so the argument must already be uppercased for
	 * the match to succeed.
	 */
	public static String find_sch_dup = "Select s._id From sch s Where upper(event_name) = ? and event_date = ?";

	public static String sel_contact = "Select _id,display_name, contact_no,phone_id,fb_id,is_group From contact ";

	/**
	 * Left joins keep contacts with no group, whose column 3 is null; a contact in two groups
	 * yields two rows with the same id.
	 */
	public static String sel_contact_with_group = "Select c._id, c.display_name, c.contact_no,g.display_name"
			+ " From contact c" + " left outer join contact_group cg on(c._id=cg.contact_id)"
			+ " left outer join contact g on(cg.group_id=g._id)" + " Where c.is_group=0";

	public static String sel_group = "Select _id,display_name From contact where is_group=1";

	public static String sel_contact_name = "Select display_name From contact where _id = ?";

	/**
	 * Aggregates without a Group by, so it ends at From for a Where or Group by to be appended.
	 */
	public static String sel_trigger_group = "Select t.event_name, min(t.due_on),count(*) as count"
			+ " From trigger t ";

	public static String sel_trigger = "Select t._id,t.sch_id,t.event_name,t.due_on,t.due_time,"
			+ " t.contact_id, c.display_name, c.contact_no,c.phone_id,c.fb_id,c.is_group,t.sms,t.execution_date,t.execution_time,t.status,t.error_msg,t.auto_send "
			+ " From trigger t" + " inner join contact c ON (c._id=t.contact_id)";

	public static String sel_trigger_history = "Select due_on, count(*)" + " From trigger t ";

	/**
	 * Earliest due_time among triggers with a given status on a given due date.
	 */
	public static String sel_next_trigger = "Select min(due_time) From trigger t where t.status = ? And t.due_on = ? ";

	public static String sel_event = " Select _id, name From event_master ";

	public static String sel_tmpl_group = " Select tmpl_group, count(*) From sms_tmpl group by tmpl_group ";

	public static String sel_sms_groups = " Select distinct tmpl_group From sms_tmpl ";

	public static String sel_sms_tmpl = " Select _id, tmpl_group,template From sms_tmpl ";

	public static String sel_all_contact = " Select _id, contact_no From contact where is_group=0  ";

	/**
	 * Sum of sms_count over triggers executed on a date; SQL sum returns null when no row matches.
	 */
	public static String sel_msg_count = " Select sum(sms_count) From trigger where execution_date = ? ";

	public static String sel_upcoming = " Select t.due_on, t.event_name, c.display_name " + "  From trigger t"
			+ " inner join contact c ON (c._id=t.contact_id) inner join SCH s ON(t.sch_id=s._id)";

}
