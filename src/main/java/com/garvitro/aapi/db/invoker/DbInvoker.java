/*
 * Wraps one SQLite database reached through DBService and holds the app's queries and writes for
 * schedules, triggers, contacts, contact groups, events and SMS templates. open() must run before
 * any other call, because the database field is set only there. close() shuts the helper, and the
 * cursor-returning executeSelect reopens through ensure() when it finds the handle closed. Reads
 * either pass the cursor to a DbMapper that builds beans and then close it, or hand a raw cursor
 * to the caller, who must close it. Bean saves go through insertUpdateBean, which binds the bean
 * into a ContentHolder and picks update or insert by id.
 */
package com.garvitro.aapi.db.invoker;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.mapper.ContactGroupMapper;
import com.garvitro.aapi.db.mapper.ContactGroupTextMapper;
import com.garvitro.aapi.db.mapper.ContactMapper;
import com.garvitro.aapi.db.mapper.DbMapper;
import com.garvitro.aapi.db.mapper.EventMapper;
import com.garvitro.aapi.db.mapper.IntMapper;
import com.garvitro.aapi.db.mapper.QuoteGroupMapper;
import com.garvitro.aapi.db.mapper.SMSTmplMapper;
import com.garvitro.aapi.db.mapper.SchGroupMapper;
import com.garvitro.aapi.db.mapper.SchMapper;
import com.garvitro.aapi.db.mapper.SchSearchMapper;
import com.garvitro.aapi.db.mapper.StringMapper;
import com.garvitro.aapi.db.mapper.TriggerGroupMapper;
import com.garvitro.aapi.db.mapper.TriggerMapper;
import com.garvitro.aapi.fragement.GroupFragment;
import com.garvitro.aapi.fragement.SchFragment;
import com.garvitro.aapi.model.BasicBean;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.Event;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.SchSearch;
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.model.TmplGroup;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerHistoryGroup;
import com.garvitro.aapi.model.TriggerParam;
import com.garvitro.aapi.model.TriggerSearch;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DbInvoker {
    /**
     * Fixed-width, most-significant-first patterns, so values in these formats sort as text in
     * chronological order.
     */
    public static final String DEFAULT_DATE_FORMAT="yyyyMMdd";
    public static final String DEFAULT_TIME_FORMAT="HHmm";
	/**
	 * Null until open() runs; every query and write below goes through this handle.
	 */
	private SQLiteDatabase database;
	/**
	 * Replaced by ensure() when the handle is found closed, so it can differ from the helper built
	 * in the constructor.
	 */
	private DBService dbHelper;
	/**
	 * Kept so ensure() can build a fresh DBService later.
	 */
	private final Context context;
	
	
	public DbInvoker(Context context)
	{
		this.context = context;
		this.dbHelper = new DBService(context);
	}
	
	public boolean isOpen() throws SQLException
	{
		// Asks the helper for a writable handle first and falls back to a readable one only when
		// the writable one reports closed.
		return dbHelper.getWritableDatabase().isOpen() || dbHelper.getReadableDatabase().isOpen();
	}
	
	public void open() throws SQLException {
		database =  dbHelper.getWritableDatabase();
	}
	
	public void executeSQL(String sql)
	{
		// Runs on the current handle as is; unlike the cursor-returning executeSelect, it does not
		// call ensure() first.
		database.execSQL(sql);
	}
	
	public void executeSQL(String sql, String[] params)
	{
		database.execSQL(sql, params);
	}
	
	public Cursor executeSelect(String sql, String[] params)
	{
		// Only this overload calls ensure(), so it is the one read path that recovers after
		// close(); the caller owns the returned cursor and must close it.
		ensure();
		return database.rawQuery(sql, params);
	}
	
	public <T> Collection<T> executeSelect(String sql, String[] params, DbMapper<T> mapper)
	{
	Cursor rs = null;
	try{
			// Needs open() to have been called, since it uses the field directly.
			rs = database.rawQuery(sql, params);
			// The mapper must read every row it needs here, because the finally block closes the
			// cursor as soon as map returns or throws.
			return mapper.map(rs);
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
		}
	}

	public <T> T executeSelectOne(String sql, String[] params, DbMapper<T> mapper)
	{
	Collection<T> result = executeSelect(sql, params, mapper);
		// Returns the first mapped item, or null when the query gave no rows; callers that unbox
		// the result rely on their query always returning a row, as count(*) does.
		return result.isEmpty()?null:result.iterator().next();
	}
	

	// Reopens the database with a fresh helper if it was closed
	private void ensure() {
		// Dereferences database, so this also requires open() to have run once before.
		if(!database.isOpen())
		{
			// A new helper is built rather than reusing the closed one before the handle is
			// fetched again.
			dbHelper = new DBService(context);
			open();
		}
	}
	
	public void close()
	{
		dbHelper.close();
	}
	
	public long executeCreate(ContentHolder holder)
	{
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return database.insert(holder.getTable(), null, holder.getValues());
	}
	
	public int executeUpdate(ContentHolder holder)
	{
		// Returns the number of rows the where clause matched and updated.
		return database.update(holder.getTable(), holder.getValues(), holder.getWhereClause(), holder.getWhereArgs());
	}
	
	public void executeDelete(ContentHolder holder)
	{
		database.delete(holder.getTable(),holder.getWhereClause(), holder.getWhereArgs());
	}
	
	private void insertUpdateBean(BasicBean bean)
	{
		ContentHolder holder = new ContentHolder();
		bean.dbBinding(holder);
		// A null, zero or negative id means the bean has no row yet and is inserted; any positive
		// id is updated by _id.
		if(bean.getId() != null && bean.getId() > 0)
		{
			String[] params = new String[1];
			params[0]=""+bean.getId();
			holder.setWhereClause("_id=?");
			holder.setWhereArgs(params);
			executeUpdate(holder);
		}
		else
		{
			long id = executeCreate(holder);
			// The row id is narrowed to int and written back, so later steps such as the
			// sch_contact links can use it.
			bean.setId((int)id);
		}
	}
	
	// Substitutes each '?' in the query with the matching parameter, quoting non-numeric values
	public static String parseQuery(String sql, Object[] params)
	{
	// The '?' is quoted so it is matched literally instead of as a regex quantifier.
	Pattern p = Pattern.compile(Pattern.quote("?"));
	Matcher m = p.matcher(sql);

	StringBuilder sb = new StringBuilder();
	int start=0,index=0;
	while(m.find())
	{
		// Copies the text between the previous placeholder and this one; m.end()-1 is the index of
		// the '?' itself.
		sb.append(sql.substring(start, m.end()-1));
		// Integers and longs go in bare; a Date is formatted by CommonUtils.format and quoted;
		// anything else, null included, is quoted through its string form. Example: "a=? and b=?"
		// with {5,"x"} gives "a=5 and b='x'".
		if((params[index] instanceof Integer )|| (params[index] instanceof Long))
			sb.append(params[index]);
	else if(params[index] instanceof Date)
	{
		sb.append("'").append(CommonUtils.format((Date)params[index])).append("'" );
	}
	else
		sb.append("'").append(params[index]).append("'" );
		// Fewer params than placeholders throws ArrayIndexOutOfBoundsException; extra params are
		// ignored.
		start = m.end();
		index++;
	}

	// Appends whatever follows the last placeholder, or the whole query when it has none.
	sb.append(sql.substring(start));
	return sb.toString();
	}
	public void insertUpdateSch(Sch sch) {
		// The bean is saved first so a new schedule has its id before the link rows are written.
		insertUpdateBean(sch);
		// All existing links are dropped and rebuilt from the bean's current contact list, so a
		// removed contact loses its link.
		executeSQL("Delete from sch_contact where sch_id="+sch.getId());
		String sql="Insert into sch_contact(sch_id,contact_id) values (?,?)";
		for(Contact c:sch.getContacts())
		{
			// Contacts without a positive id have no contact row yet and are skipped.
			if(sch.getId()!=null && c.getId()!=null && c.getId()>0)
			{
				executeSQL(sql,new String[]{sch.getId().toString(),c.getId().toString()});
			}
		}
	}
	public void insertUpdateTemplate(SmsTmpl tmpl) {
		// A template with empty text or empty group is silently not saved.
		if(!TextUtils.isEmpty(tmpl.getTemplate()) && !TextUtils.isEmpty(tmpl.getGroup()) )
		{
			// Only a null id triggers the duplicate check; a zero id skips it and still goes to
			// insert in insertUpdateBean.
			if(tmpl.getId()==null)
			{
				String sql="Select count(*) From sms_tmpl where tmpl_group = ? and template = ?";
				String[] params=new String[]{tmpl.getGroup(),tmpl.getTemplate()};
				// An identical group and text pair already stored makes this a no-op.
				if(executeSelectOne(sql, params, new IntMapper())>0)return;
			}
			insertUpdateBean(tmpl);

		}
	}

	public void insertUpdateEvent(Event event) {
		// New events are skipped when an event_master row with the same exact name exists;
		// existing ids are always updated.
		if(event.getId()==null || event.getId()<=0)
		{
			String sql="Select count(*) From event_master where name = ?";
			String[] params=new String[]{event.getName()};
			if(executeSelectOne(sql, params, new IntMapper())>0)return;
		}			
		insertUpdateBean(event);
	}

	public void insertUpdateContact(Contact bean) {
		insertUpdateBean(bean);
	}
	
	public void insertUpdateQuote(SmsTmpl quote) {
		insertUpdateBean(quote);
	}

	public void insertUpdateTrigger(Trigger trigger) {
		insertUpdateBean(trigger);
	}

	public boolean updateTriggerStatus(int id, Date time, ExecutionStatus status,String errorMsg,int msgCount) {
		// The error text is bound as a parameter; an empty message is stored as NULL.
		String[] params=new String[]{CommonUtils.isEmpty(errorMsg)?null:errorMsg};
		// With a time, the execution date and time columns are written too; both branches add
		// msgCount to sms_count and bump attempt by one.
		if(time!= null)
			executeSQL("Update trigger set status = "+status.getId()+", execution_date = '"+CommonUtils.format(time)+"' , execution_time = '"+CommonUtils.formatTime(time)+"' , sms_count = sms_count+"+msgCount+", attempt=attempt+1 "+" , error_msg = ? Where _id = "+id, params);
		else
			executeSQL("Update trigger set status = "+status.getId()+" , sms_count = sms_count+"+msgCount+", attempt=attempt+1 "+" , error_msg = ? Where _id = "+id, params);
		// Returns true on every path; a failing statement surfaces as an exception from execSQL.
		return true;
	}

	public Trigger findTriggerById(int id) {
		String sql=SQLs.sel_trigger;
		sql+="Where t._id =  ? ";
		String[] params={id+""};
		return executeSelectOne(sql, params, new TriggerMapper());
	}

	public List<SmsTmpl> searchTemplate(String group) {
		String sql=SQLs.sel_sms_tmpl+" Where tmpl_group = ?";
		return (List<SmsTmpl>) executeSelect(sql, new String[]{group}, new SMSTmplMapper());
	}

	public List<TriggerHistoryGroup> searchTriggerHistory(TriggerParam param) {
		String sql=SQLs.sel_trigger;
		// The always-true condition lets each optional filter below be appended with a plain "
		// and".
		sql+=" Where 1=1";
		List<String> params=new ArrayList<String>();
		if(param.getMinDate()!=null)
		{
			sql+=" and t.due_on >=  ? ";
			params.add(CommonUtils.format(param.getMinDate()));			
		}
		if(param.getMaxDate()!=null)
		{
			sql+=" and  t.due_on <=  ? ";
			params.add(CommonUtils.format(param.getMaxDate()));			
		}

		sql+=" order by t.due_on asc ";
		List<Trigger> triggers = (List<Trigger>)executeSelect(sql, params.toArray(new String[params.size()]),new TriggerMapper());
		// Triggers are grouped by their formatted due date; within a group they keep the ascending
		// order of the query.
		Map<String,TriggerHistoryGroup> map =new HashMap<String, TriggerHistoryGroup>();
		for(Trigger t:triggers)
		{
			String key =CommonUtils.format(t.getDueOn());
			if(!map.containsKey(key))
			{
				TriggerHistoryGroup group= new TriggerHistoryGroup();
				group.setDate(t.getDueOn());
				map.put(key, group);
			}
			TriggerHistoryGroup group = map.get(key);
			group.add(t);
		}
		// HashMap values have no defined order, so the groups come back in no particular date
		// order.
		return new ArrayList<TriggerHistoryGroup>(map.values());
	}

	public List<TriggerSearch> searchTriggerGroup(Date from, Date to) {
		String sql=SQLs.sel_trigger_group;
		sql+=" Where 1=1";
		List<String> params = new ArrayList<>();
		if(from!=null)
		{
			sql+=" and t.due_on >=  ? ";
			params.add(CommonUtils.format(from));			
		}
		if(to!=null)
		{
			sql+=" and  t.due_on <=  ? ";
			params.add(CommonUtils.format(to));			
		}

		// One row per event name among triggers in the range; the aggregate columns come from
		// SQLs.sel_trigger_group.
		sql+=" Group by t.event_name";
		return (List<TriggerSearch>)executeSelect(sql, params.toArray(new String[params.size()]),new TriggerGroupMapper());
	}
	
	public List<Trigger> searchTriggers(Date from, Date to,String event) {
		String sql=SQLs.sel_trigger;
		sql+=" Where 1=1";
		List<String> params = new ArrayList<>();
		if(from!=null)
		{
			sql+=" and t.due_on >=  ? ";
			params.add(CommonUtils.format(from));			
		}
		if(to!=null)
		{
			sql+=" and  t.due_on <=  ? ";
			params.add(CommonUtils.format(to));			
		}
		if(!StringUtils.isEmpty(event))
		{
			sql+=" and t.event_name=?";
			params.add(event);
		}
		sql+=" order by t.due_on asc ";
		return (List<Trigger>)executeSelect(sql, params.toArray(new String[params.size()]),new TriggerMapper());
	}

	public void ensureNextDue() {
		Date today=Calendar.getInstance().getTime();
		// Picks recurring schedules whose next_due is missing or earlier than today, compared as
		// formatted date strings; ONCE schedules are left out.
		String sql="Select _id from sch "+
		"where (next_due is null OR next_due < ?) "+
		"And trigger_type != "+TriggerType.ONCE.getId();
		String[] params = new String[]{CommonUtils.format(today)};
		Collection<Integer> lst =executeSelect(sql, params, new IntMapper());
		for(Integer id:lst)
		{
			Sch sch = findSchById(id);
			if(sch!=null)
				insertUpdateSch(sch);			
		}
	}

	public List<SchFragment.SchGroup> getAllSchedules() {
		String sql=SQLs.sel_sch_search_full;
		String[] params= new String[]{};
		return (List<SchFragment.SchGroup>)executeSelect(sql, params, new SchGroupMapper());
	}
	
	public List<GroupFragment.ContactGroup> getAllContactGroup(boolean loadContact) {
		String sql=SQLs.sel_group;
		String[] params= new String[]{};
		List<GroupFragment.ContactGroup> lst= (List<GroupFragment.ContactGroup>)executeSelect(sql, params, new ContactGroupMapper());
		// With loadContact, one extra query runs per group and each group is flagged loaded;
		// without it the groups come back with no children.
		if(loadContact)
		{
			for(GroupFragment.ContactGroup c:lst)
			{
				List<Contact> lstContact = findContactByGroupId(c.getGroupId());
				c.setLoaded(true);
				c.getChilds().addAll(lstContact);
			}
			return lst;
		}
		else
			return lst;
	}

	public List<Event> getEventList() {
		String[] params= new String[]{};
		return (List<Event>)executeSelect(SQLs.sel_event, params, new EventMapper());
	}
	public Set<String> getSMSGroups() {

		Collection<String> lst =executeSelect(SQLs.sel_sms_groups, new String[]{}, new StringMapper());
		// Copying into a HashSet drops duplicate names and any query order.
		Set<String> data = new HashSet<>();
	data.addAll(lst); return data;
	}

	public List<TmplGroup> getSMSTmplGroups() {
	String[] params=new String[]{};
		String sql=SQLs.sel_tmpl_group;
		return (List<TmplGroup>)executeSelect(sql, params, new QuoteGroupMapper());
	}

	public List<Contact> getContactGroups() {
	String[] params=new String[]{};
		String sql = SQLs.sel_contact+" Where is_group=1";
		return (List<Contact>)executeSelect(sql, params, new ContactMapper());
	}
	
	public List<Contact> getContactWithGroupText() {
	String[] params=new String[]{};
		String sql=SQLs.sel_contact_with_group;
		return (List<Contact>)executeSelect(sql, params, new ContactGroupTextMapper());
	}

	// Maps each contact id to the ids of the groups it belongs to
	public Map<Integer, Set<Integer>> getContactAndGroups()
	{
	String sql="Select group_id, contact_id  from contact_group";
		Map<Integer, Set<Integer>> map = new HashMap<Integer, Set<Integer>>();
		Cursor rs = executeSelect(sql,new String[]{} );
		while(rs.moveToNext())
		{
			int groupId = rs.getInt(0);
			int contactId = rs.getInt(1);
			// Keyed by contact, so a contact in three groups maps to a set of three group ids.
			Set<Integer> setContacts = map.get(contactId);
			if(setContacts==null)
			{
				setContacts= new HashSet<Integer>();
				map.put(contactId, setContacts);
			}
			setContacts.add(groupId);		
			
		}
		rs.close();
		return map;
		
	}

	public List<SmsTmpl> getSMSTemplate(String groupId) {
	String[] params=new String[]{groupId};
		String sql=SQLs.sel_sms_tmpl+" Where tmpl_group =  ?";
		return (List<SmsTmpl>)executeSelect(sql, params, new SMSTmplMapper());
	}

	public List<Trigger> getTriggers(Date date) {
	String[] params=new String[]{CommonUtils.format(date)};
		String sql=SQLs.sel_trigger;
		sql+=" where t.due_on = ? ";
		return (List<Trigger>)executeSelect(sql, params, new TriggerMapper());
	}

	public List<Trigger> getTriggers(Calendar from, Calendar to, ExecutionStatus status) {
		String strFrom=CommonUtils.format(from.getTime());
		String strTo=CommonUtils.format(to.getTime());
		// Seven parameters, in the order the placeholders appear: from date twice, from time, to
		// date twice, to time, then the status id.
		String[] params=new String[]{ strFrom, strFrom,CommonUtils.formatTime(from.getTime()),strTo,strTo,CommonUtils.formatTime(to.getTime()), status.getId()+""};
		// Both ends are inclusive: a trigger due on the from day counts only at or after the from
		// time, one due on the to day only at or before the to time, and any day strictly between
		// matches whatever its time.
		String sql=SQLs.sel_trigger+
			" where (t.due_on > ? OR (t.due_on=? And t.due_time >= ?))  and (t.due_on < ? OR (t.due_on=? And t.due_time <= ?)) and status=? ";
		return (List<Trigger>)executeSelect(sql, params, new TriggerMapper());
	}

	public Contact findContactById(int contactId) {
	String[] params=new String[]{contactId+""};
		String sql=SQLs.sel_contact+" Where _id=?";
		return executeSelectOne(sql, params, new ContactMapper());
	}
	
	public Contact findContactByFbId(String fbId)
	{
		String[] params=new String[]{fbId};
		String sql = SQLs.sel_contact+ " Where fb_id=?";
		return executeSelectOne(sql, params, new ContactMapper());
	}
	public Contact findContactByPhoneId(int phoneId)
	{
		String[] params=new String[]{ phoneId+""};
		String sql = SQLs.sel_contact+ " Where phone_id=?";
		return executeSelectOne(sql, params, new ContactMapper());
	}	
	public List<Contact> findContactByIds(List<Integer> contactIds) {
		// Null or empty input returns an empty list without touching the database, which also
		// avoids building an empty IN ().
		if((contactIds == null || contactIds.isEmpty())) return new ArrayList<Contact>();
		StringBuilder sql=new StringBuilder();
		sql.append(SQLs.sel_contact+" Where _id IN(");
		int count=0;	
		boolean first=true;
		// Ids are written into the SQL text as numbers, so no bound parameters are passed.
		for(Integer i:contactIds)
		{
			if(count<999)
			{
				if(!first)sql.append(",");
				sql.append(i);
			}
			else
				break;
			first=false;			
		}
		sql.append(")");
		String[] params=new String[]{};
		return (List<Contact>)executeSelect(sql.toString(), params, new ContactMapper());
	}
	
	public Contact findContactByName(String contact) {
		if(TextUtils.isEmpty(contact))	
			return null;
		// The name is upper-cased in Java and compared with upper(display_name), making the match
		// case-insensitive.
		String[] params=new String[]{contact.toUpperCase()};
		String sql=SQLs.sel_contact+" Where upper(display_name)=?";
		return executeSelectOne(sql, params, new ContactMapper());
	}

	public Contact findContactGroupByName(String contact) {
		if(TextUtils.isEmpty(contact))
			return null;			
		String[] params=new String[]{contact.toUpperCase()};
		String sql=SQLs.sel_contact+" Where upper(display_name)=? and is_group=1";
		return (Contact)executeSelectOne(sql, params, new ContactMapper());
	}

	public List<Contact> findContactByGroup(int groupId) {
		String[] params=new String[]{groupId+""};
		String sql=SQLs.sel_contact+" Where is_group=0 and _id in "+
		" (Select contact_id  from contact_group where group_id = ?)";
		return (List<Contact>)executeSelect(sql, params, new ContactMapper());
		
	}

	public Contact findContactByNameOrNo(String text) {
		if(TextUtils.isEmpty(text))	
			return null;
		// The same upper-cased text is bound twice, once for the name and once for the raw contact
		// number.
		String[] params=new String[]{text.toUpperCase(),text.toUpperCase()};
		String sql=SQLs.sel_contact+" Where (upper(display_name)=? OR contact_no=?)";
		return executeSelectOne(sql, params, new ContactMapper());
	}

	public List<Contact> findContactByGroupId(int groupId) {
		String[] params=new String[]{groupId+""};
		String sql=SQLs.sel_contact+" Where is_group=0 and _id IN (Select contact_id from contact_group where group_id= ?)";
		return (List<Contact>)executeSelect(sql, params, new ContactMapper());
	}
	public List<Integer> findContactIdsByGroupId(int groupId) {
		String[] params=new String[]{groupId+""};
		String sql="Select _id From contact Where is_group=0 and _id IN (Select contact_id from contact_group where group_id= ?)";
		return (List<Integer>)executeSelect(sql, params, new IntMapper());
	}

	public List<Integer> findGroupIdsByContactId(int contactId) {
		String[] params=new String[]{contactId+""};
		String sql="Select group_id from contact_group where contact_id= ?";
		return (List<Integer>)executeSelect(sql, params, new IntMapper());
	}

	public Sch findSchById(int schId) {
		String[] params=new String[]{schId+""};
		String sql=SQLs.sel_sch+" Where s._id=?";
		Collection<Sch> result = findSch(sql,params);
		return result.isEmpty()?null:result.iterator().next();
	}

	public List<SchSearch> findSchByContactName(String contact) {
		String[] params=new String[]{contact.toUpperCase(App.getAppLocale())};
		// IFNULL falls back to the contact number when the display name is NULL, so a contact can
		// be found by number too.
		String sql=SQLs.sel_sch_search+" Where upper(IFNULL(c.display_name,c.contact_no)) = ?";
		SchFragment.SchGroup sg = executeSelectOne(sql, params, new SchSearchMapper());
		// Only the first SchGroup the mapper builds is used; null when nothing matched.
		return sg!=null?sg.getChilds():null;		
	}
	
	private Collection<Sch> findSch(String sql, String[] params) {
		return executeSelect(sql, params, new SchMapper());
	}
	

	public SmsTmpl findTemplateById(int tmplId) {
	String[] params=new String[]{tmplId+""};
		String sql=SQLs.sel_sms_tmpl+" Where _id=?";
		return executeSelectOne(sql, params, new SMSTmplMapper());
	}

	public boolean triggerExists(Date date, Integer schId) {
		String sql="Select count(*) from trigger "+
		"where sch_id = ? and due_on=? and status="+ExecutionStatus.D.getId();
		// Counts this schedule's triggers due on that date that are in status D.
		return executeSelectOne(sql,new String[]{schId.toString(),CommonUtils.format(date)}, new IntMapper()).intValue()>0;
	}
	
	public void deleteExpiredSchedule(Date date) {
		// Links are removed first because their subquery reads from SCH; deleting the schedules
		// first would leave the subquery nothing to match.
		executeSQL("Delete from sch_contact " +
				" where sch_id IN( Select _id from SCH where event_date < '"+CommonUtils.format(date)+"' And trigger_type = "+TriggerType.ONCE.getId()+")");
		executeSQL("Delete from SCH where event_date < '"+CommonUtils.format(date)+"' And trigger_type = "+TriggerType.ONCE.getId());
	}

	public void deleteSchedule(int schId) {
		// Triggers and links are deleted before the schedule row they refer to.
		executeSQL("Delete from trigger where sch_id = "+schId);
		executeSQL("Delete from sch_contact where sch_id = "+schId);
		executeSQL("Delete from SCH where _id = "+schId);
	}
	public void deleteContact(int contact) {
		executeSQL("Delete from trigger where contact_id = "+contact);
		// Schedules are deleted through the sch_contact links, so this must run before those links
		// are removed; every schedule linked to the contact goes, even one also linked to other
		// contacts.
		executeSQL("Delete from SCH where _id in(select sch_id from sch_contact where contact_id = "+contact+")");
		executeSQL("Delete from sch_contact where contact_id = "+contact);
		executeSQL("Delete from contact where _id = "+contact);
	}
	public void deleteContactGroup(int groupId) {
		// A group is itself a contact row, so its id is used against trigger.contact_id and
		// contact._id, and then its membership rows are cleared.
		executeSQL("Delete from trigger where contact_id = "+groupId);
		executeSQL("Delete from contact where _id = "+groupId);		
		executeSQL("Delete from contact_group where group_id = "+groupId);
	}
	
	public void deleteEvent(int id) {
		executeSQL("Delete from event_master where _id ="+id);	
	}
	public void deleteAllTriggers(String eventName) {
		executeSQL("Delete from trigger where event_name = ?", new String[]{eventName});
	}
	public void deleteTemplateGroup(String group) {
		executeSQL("Delete from sms_tmpl where tmpl_group = ?", new String[]{group});
	}

	public void deleteTemplate(int id) {
		executeSQL("Delete from sms_tmpl where _id = "+id);
	}

	public void updateSchTriggerCalcDate(int schId,Date date) {

		if(date==null)
			executeSQL("update sch set last_calculated = null Where _id = "+schId);
		else
			executeSQL("update sch set last_calculated = '"+CommonUtils.format(date)+"' Where _id = "+schId);
	}

	public void updateContactName(int contactId,String name) {
		executeSQL("update contact set display_name = ? Where _id = "+contactId, new String[]{name});	
	}
	// Renames an event everywhere, then drops the duplicate event_master row
	public void changeEventLabel(String oldLabel,String newLabel) {
		if(!TextUtils.isEmpty(newLabel))
		{
			// The new label is inserted unconditionally, and all triggers and schedules are
			// repointed from the old label.
			executeSQL("insert into event_master(name) values(?)", new String[]{newLabel});		
			executeSQL("update trigger set  event_name = ? Where event_name = ?", new String[]{newLabel, oldLabel});		
			executeSQL("update sch set  event_name = ? Where event_name = ?", new String[]{newLabel, oldLabel});		
			// Deletes the highest _id of each name that appears more than once; if the new label
			// already existed, the row just inserted is the one removed. The old label's row is
			// not removed.
			executeSQL("Delete from event_master where _id in (Select max(_id) from event_master group by name having count(*)>1)");
		}
	}

	public void deleteTriggers(int schId,ExecutionStatus status) {
		executeSQL("Delete from trigger where sch_id = "+schId+" And status = "+status.getId());		
	}
	public void deleteTrigger(int triggerId) {
		executeSQL("Delete from trigger where _id = "+triggerId);		
	}

	public List<Sch> findTriggerToCalcualte(Date today) {
		String sql=SQLs.sel_sch;
		// Keeps schedules with at most one trigger due on or after today; one with two or more
		// upcoming triggers is left out.
		sql+=" Where s._id not in (select sch_id from trigger where due_on>=? group by sch_id having count(*) >1)";
		String[] params=new String[]{CommonUtils.format(today)};
		return (List<Sch>)findSch(sql, params);
	}

	public String getNextTriggerTime(Date d) {
		// Status id then date, bound in that order to the placeholders of SQLs.sel_next_trigger.
		String[] params=new String[]{ExecutionStatus.D.getId()+"",CommonUtils.format(d)};
		return (String)executeSelectOne(SQLs.sel_next_trigger, params, new StringMapper());
	}

	public int selSMSCount(Date d) {
		String[] params=new String[]{CommonUtils.format(d)};
		// Adds sms_count over that day's triggers in status S.
		String sql="Select sum(sms_count) From trigger where due_on = ? and status="+ExecutionStatus.S.getId();
		return (Integer)executeSelectOne(sql, params, new IntMapper());
	}

	public int selTodayEventCount(Date d) {
		String[] params=new String[]{CommonUtils.format(d)};
		String sql="Select count(*) From trigger where due_on = ? ";
		return (Integer)executeSelectOne(sql, params, new IntMapper());
	}

	public int selUpconingEventCount(Date d) {
		String[] params=new String[]{CommonUtils.format(d)};
		// Counts triggers due on or after the date, the date included.
		String sql="Select count(*) From trigger where due_on >= ? ";
		return (Integer)executeSelectOne(sql, params, new IntMapper());
	}

	
	// Picks a random template not yet used by the schedule, falling back to any template of the group
	public SmsTmpl getRandomQuote(int schId,String group)
	{
		// First tries templates of the group that no trigger of this schedule has used yet; in
		// SQL, a NULL quote_id in the subquery makes NOT IN match nothing.
		String sql=SQLs.sel_sms_tmpl+" Where _id not in (Select quote_id from trigger where sch_id=?) And tmpl_group = ?";
		sql+=" ORDER BY RANDOM() LIMIT 1";
		
		SmsTmpl quote = (SmsTmpl)executeSelectOne(sql, new String[]{schId+"",group},new SMSTmplMapper());
		// When every template has been used or the first query matched nothing, any template in
		// the group is picked; null only when the group has no templates.
		if(quote==null)
		{
			sql=SQLs.sel_sms_tmpl+" Where tmpl_group = ?";
			sql+=" ORDER BY RANDOM() LIMIT 1";
			quote = (SmsTmpl)executeSelectOne(sql, new String[]{group}, new SMSTmplMapper());
		}
		return quote;
	}

	public int getMsgCount(Date d) {
		String[] params=new String[]{CommonUtils.format(d)};
		return executeSelectOne(SQLs.sel_msg_count, params, new IntMapper()).intValue();
	}

	public Set<String> getAllSMSTemplates()
	{
		String sql=SQLs.sel_sms_tmpl;
		Cursor rs= executeSelect(sql, new String[]{});
		Set<String> result = new HashSet<>();
		while(rs.moveToNext())
		{
			// Columns 1 and 2 of the template query are joined with a hyphen and upper-cased, so
			// membership tests on the set ignore case.
			result.add((rs.getString(1)+"-"+rs.getString(2)).toUpperCase());
		}
		rs.close();
		return result;
	}
	
	// Maps the last 10 characters of each contact number to the contact id
	public Map<String, Integer> getAllContact()
	{
		String sql=SQLs.sel_all_contact;
		Cursor rs= executeSelect(sql, new String[]{});
		Map<String, Integer> result = new HashMap<>();
		while(rs.moveToNext())
		{
			// StringUtils.right keeps the last 10 characters, so "001234567890" becomes
			// "1234567890", while shorter numbers stay whole; numbers sharing a suffix keep the id
			// of the last row read.
			result.put(StringUtils.right(rs.getString(1), 10), rs.getInt(0));
		}
		rs.close();
		return result;		
	}

	public void removeHistoricalTriggers(Date upto)
	{
		// Inclusive: triggers due on the given date are removed as well.
		String sql = "Delete From trigger where due_on <= '"+CommonUtils.format(upto)+"'";
		executeSQL(sql);
	}

	public void removeContactGroup(int groupId, int contactId) {
		String sql = "Delete From contact_group where  contact_id = "+contactId+" And group_id = "+groupId;
		executeSQL(sql);		
	}

	public int getTemplateCount() {
		return executeSelectOne("Select count(*) From sms_tmpl ", new String[]{}, new IntMapper()).intValue();
	}
	public boolean checkDuplicateSchedule(int schId, int contactId)
	{
		String sql = SQLs.sel_sch_dup;
		// Schedule id then contact id, in the order the placeholders appear in SQLs.sel_sch_dup.
		String[] params = new String[]{schId+"",contactId+""};
		return executeSelectOne(sql, params, new IntMapper()).intValue()>0;
	}

	public Sch findSch(Date eventDate, String eventName) {
		// The name is upper-cased with the app locale and compared to upper(event_name); the date
		// is matched exactly as a formatted string.
		String[] params= new String[]{eventName.toUpperCase(App.getAppLocale()),CommonUtils.format(eventDate)};
		String sql = SQLs.sel_sch + " Where upper(event_name) = ? and event_date = ?";
		return executeSelectOne(sql, params, new SchMapper());
	}

	// Maps phone contact ids to local contact ids
	public Map<Integer, Integer> getContactIds() {
		String sql = "Select phone_id,_id from contact where phone_id is not null";
		Cursor rs = executeSelect(sql, new String[]{});
		Map<Integer, Integer> result= new HashMap<Integer,Integer>();
		while(rs.moveToNext())
		{
			// A phone id that appears on several rows keeps the local id of the last row read.
			result.put(rs.getInt(0), rs.getInt(1));
		}
		rs.close();					
		return result;
	}

	public void deleteContactFromGroup(Integer groupId) {
		executeSQL("Delete from contact_group where group_id = "+groupId);
	}

	// Adds the contacts to the group, skipping those already assigned; no contacts add nothing
	public void assignContactGroup(Integer groupId, List<Integer> contactIds) {
		// Returning early matters: with no ids the INSERT would have no SELECT after it and be
		// invalid SQL.
		if(contactIds.isEmpty())
			return;
		StringBuilder sb=new StringBuilder();
		for(Integer id:contactIds)
		{
			if(sb.length()>0)
				sb.append(" UNION ALL ");
			// Each id becomes a one-row SELECT that yields nothing when the pair is already
			// stored. Example: group 7 with ids [3,4] inserts (7,3) and (7,4) unless either
			// already exists.
			String sql=" Select "+groupId+" , "+id+" where NOT EXISTS (Select 1 from contact_group where  contact_id=  "+id+" And group_id = "+groupId+") ";
			sb.append(sql);
		}
		String sql = "Insert into contact_group (group_id,contact_id) "+sb.toString();
		executeSQL(sql);		
	}

	// Replaces the contact's group memberships with the given groups
	public void assignGroupContact(Integer contactId, List<Integer> groupIds) {
		// All of the contact's memberships are cleared first, so an empty list leaves it in no
		// group.
		executeSQL("Delete from contact_group where contact_id = "+contactId);
		if(!groupIds.isEmpty())
		{
			StringBuilder sb=new StringBuilder();
			for(Integer gId:groupIds)
			{
				if(sb.length()>0)
					sb.append(" UNION ALL ");
				// No existence check is needed here because the contact's rows were just deleted;
				// one SELECT per group is chained with UNION ALL.
				String sql=" Select "+gId+" , "+contactId;
				sb.append(sql);
			}
			String sql = "Insert into contact_group (group_id,contact_id) "+sb.toString();
			executeSQL(sql);
		}
		
	}

}
