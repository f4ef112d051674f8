/*
 * Defines and migrates the app's local SQLite database through Android's SQLiteOpenHelper. A fresh
 * database gets the version-1 tables from the CREATE strings and then every numbered upgrade step.
 * An existing database gets only the steps from its stored version up to DB_VERSION, so both paths
 * end at the same schema. Each step adds tables or columns and backfills existing rows.
 * Foreign-key enforcement is switched on whenever a writable connection opens, so the cascade from
 * ecgSubTable to ecgMainTable takes effect.
 */
package com.cytatro.Share.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "xdsh.db3";
	/**
	 * Schema version stored in the database file. Raising it makes SQLiteOpenHelper call onUpgrade
	 * on the next open, and each increase needs a matching case in onUpgrade and an
	 * upgradeToVersionN method.
	 */
	private static final int DB_VERSION = 12;


	//表字段别手贱给改了，如果必须要改，先考虑升级数据库
	/**创建心电本地数据表*/

	String CREATE_TABLE_ECGMAIN =
			"create table ecgMainTable" +
					"(_id integer primary key autoincrement, " +
					"date varchar(10), " +
					"start_time integer, " +
					"end_time integer, " +
					"address varchar(200), " +
					"sq_address varchar(200), " +
					"log_address varchar(200), " +
					"upload_flag varchar(1), " +
					"data_type varchar(2), " +
					"device_type varchar(2), " +
					"mac_address varchar(20), " +
					"serial_number varchar(20), " +
					"phone varchar(20), " +
					"sub_number integer, " +
					"log_upload integer, " +
					"data_number integer, " +
					"data_id integer, " +
					"diagnoseNum varchar(100), " +
					"hasNoRead varchar(1)" +
					")";


	/**
	 * The CREATE strings describe the version-1 shape. Columns added later, such as ctrlType and
	 * msgUID here, live only in upgrade steps, because onCreate replays those steps and SQLite
	 * rejects ADD COLUMN for a column that already exists.
	 */
	String CREATE_TABLE_DIAGNOSE = "create table diagnose (" +
			"id integer primary key autoincrement," +
			"ecgNetId integer," +
			"sender varchar(20)," +
			"sendTime varchar(10)," +
			"receiverTime varchar(10)," +
			"senderType integer," +
			"content varchar(20)," +
			"isRead varchar(1))";


	/**创建心电分包数据本地数据表*/
	String CREATE_TABLE_ECGSUB =
			"create table ecgSubTable" +
					"(_id integer primary key autoincrement, " +
					"main_id integer , " +
					"start_time integer, " +
					"end_time integer, " +
					"address varchar(200), " +
					"sq_address varchar(200), " +
					"data_type integer, " +
					"device_type integer, " +
					"mac_address varchar(20), " +
					"serial_number varchar(20), " +
					"phone varchar(20), " +
					"data_number integer, " +
					"foreign key (main_id) references ecgMainTable (_id) " +
					"ON UPDATE CASCADE ON DELETE CASCADE)";


	/**创建计步运动数据本地数据表*/
	String CREATE_TABLE_STEPMOTION =
			"create table STEP_MOTION" +
					"(id integer primary key autoincrement, " +
					"netId integer, " +
					"phone varchar(20), " +
					"date varchar(20), " +
					"clockNum integer, " +
					"stepData integer, " +
					"motionData integer, " +
					"upload varchar(10), " +
					"deviceType varchar(2), " +
					"macAddress varchar(20), " +
					"serialNumber varchar(20) " +
					")";

	/**创建用户资料表*/
	String CREATE_TABLE_USERINFO =
			"create table userInfo" +
					"(_id integer primary key autoincrement, " +
					"phone varchar(50) unique, " +
					"username varchar(20), " +
					"name varchar(50), " +
					"doctorPhone varchar(20), " +
					"doctorUserName varchar(20), " +
					"doctorName varchar(20), " +
					"lastDeviceName varchar(20), " +
					"lastDeviceType varchar(20), " +
					"lastDeviceAddress varchar(20), " +
					"reservedField varchar(20), " +
					"leftHand Integer, " +
					"onlyWifi Integer, " +
					"isShowSN Integer, " +
					"isOpenInfo Integer, " +
					"isSaveSN Integer, " +
					"showDevelop Integer, " +
					"gender varchar(10), " +
					"weight varchar(10), " +
					"height varchar(10), " +
					"birthday varchar(10), " +
					"medicalHistory varchar(20), " +
					"netId Integer " +
					")";

	/**创建聊天记录表*/
	String CREATE_TABLE_CHARTRECORD =
			"create table chartRecord" +
					"(msgId integer primary key autoincrement, " +
					"phone varchar(20), " +
					"userName varchar(20), " +
					"peerUserName varchar(20), " +
					"isSender Integer, " +
					"msgType Integer, " +
					"mediaPath varchar(20), " +
					"uploadStatus Integer, " +
					"time Integer, " +
					"content varchar(20), " +
					"isRead Integer " +
					")";

	/**创建聊天信息表*/
	String CREATE_TABLE_CHARTSTATUS =
			"create table chartStatus" +
					"(id integer primary key autoincrement, " +
					"userName varchar(20), " +
					"peerUserName varchar(20), " +
					"localChartNum Integer, " +
					"allDownload Integer " +
					")";

	/**创建新软件升级信息表，包括手机端和设备端*/
	String CREATE_TABLE_NEWSOFTVERSION =
			"create table newSoftVersion" +
					"(id integer primary key autoincrement, " +
					"type varchar(10), " + //标记升级应用还是设备固件
					"version varchar(20), " +
					"location varchar(20), " + //下载地址
					"size integer " + //文件大小byte
					")";

	/**创建错误信息上传记录记录*/
	String CREATE_TABLE_LOGS =
			"create table logs" +
					"(id integer primary key autoincrement, " +
					"localId integer, " +
					"netId integer, " +
					"log varchar(20), " +
					"uploaded integer " +
					")";

	/**
	 * Created only by the version-10 step. nameid is the value that userBindData.nameid refers to,
	 * but no foreign key constraint ties the two tables.
	 */
	String CREATE_TABLE_ASSOCIATEDUSERINFO =
			"create table associatedUserInfo" +
					"(nameid integer primary key autoincrement, " +
					"name varchar(20), " +
					"gender varchar(10), " +
					"weight varchar(10), " +
					"height varchar(10), " +
					"birthday varchar(10), " +
					"medicalHistory varchar(20), " +
					"userid varchar(20) " +
					")";

	/**
	 * dataid is an integer primary key without autoincrement, so it aliases SQLite's rowid, and an
	 * insert that omits it gets the current maximum plus one.
	 */
	String CREATE_TABLE_USERNAMEBINDDATA =
			"create table userBindData" +
					"(dataid integer primary key," +
					"name varchar(20)," +
					"nameid integer" +
					")";

	/**
	 * Only records the name and version here. The file is opened or created when
	 * getWritableDatabase or getReadableDatabase is first called.
	 */
	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Builds the base tables in one fixed order. ecgSubTable comes after ecgMainTable, which its
	 * foreign key references.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (CREATE_TABLE_ECGMAIN != null) {
			db.execSQL(CREATE_TABLE_ECGMAIN);
		}
		if (CREATE_TABLE_ECGSUB != null) {
			db.execSQL(CREATE_TABLE_ECGSUB);
		}
		if (CREATE_TABLE_STEPMOTION != null) {
			db.execSQL(CREATE_TABLE_STEPMOTION);
		}
		if (CREATE_TABLE_USERINFO != null) {
			db.execSQL(CREATE_TABLE_USERINFO);
		}
		if (CREATE_TABLE_CHARTRECORD != null) {
			db.execSQL(CREATE_TABLE_CHARTRECORD);
		}
		if (CREATE_TABLE_CHARTSTATUS != null) {
			db.execSQL(CREATE_TABLE_CHARTSTATUS);
		}
		if (CREATE_TABLE_DIAGNOSE != null) {
			db.execSQL(CREATE_TABLE_DIAGNOSE);
		}
		// Replaying from 1 brings a new database to DB_VERSION. The backfill UPDATEs touch no rows
		// here because the tables are still empty.
		onUpgrade(db, 1, DB_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		//打开数据库的外键支持功能
		if(!db.isReadOnly()){
			db.execSQL("PRAGMA foreign_keys = ON;");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each pass applies the step from oldVersion to oldVersion+1. For example, stored version
		// 9 with DB_VERSION 12 runs cases 9, 10 and 11, that is upgradeToVersion10, 11 and 12, in
		// order. Order matters because later steps use earlier ones, as step 6 alters the
		// newSoftVersion table that step 3 creates.
		for (; oldVersion < newVersion; oldVersion++) {
			switch (oldVersion) {
				case 1:
					upgradeToVersion2(db);
					break;
				case 2:
					upgradeToVersion3(db);
					break;
				case 3:
					upgradeToVersion4(db);
					break;
				case 4:
					upgradeToVersion5(db);
					break;
				case 5:
					upgradeToVersion6(db);
					break;
				case 6:
					upgradeToVersion7(db);
					break;
				case 7:
					upgradeToVersion8(db);
					break;
				case 8:
					upgradeToVersion9(db);
					break;
				case 9:
					upgradeToVersion10(db);
					break;
				case 10:
					upgradeToVersion11(db);
					break;
				case 11:
					upgradeToVersion12(db);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The default SQLiteOpenHelper behaviour throws when the stored version is higher than
		// DB_VERSION, so opening a database from a newer schema fails.
		super.onDowngrade(db, oldVersion, newVersion);
	}

	private void upgradeToVersion2(SQLiteDatabase db) {
		// ADD COLUMN leaves existing rows null, so the update gives every earlier row ctrlType 1.
		db.execSQL("ALTER TABLE diagnose ADD COLUMN ctrlType INTEGER");
		db.execSQL("update diagnose set ctrlType = 1");
	}

	private void upgradeToVersion3(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_NEWSOFTVERSION);
	}

	private void upgradeToVersion4(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ecgMainTable ADD COLUMN receiveFromDeviceDone INTEGER");
		db.execSQL("update ecgMainTable set receiveFromDeviceDone=1");
	}

	private void upgradeToVersion5(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ecgMainTable ADD COLUMN frequency INTEGER");
		// Backfills frequency by device type: 1 gets 512 and 2 gets 256, while rows with any other
		// device_type keep null.
		db.execSQL("update ecgMainTable set frequency=512 where device_type=1");
		db.execSQL("update ecgMainTable set frequency=256 where device_type=2");
	}

	private void upgradeToVersion6(SQLiteDatabase db) {
		db.execSQL("alter table newSoftVersion add column deviceName char(10)");
		// Removes every stored entry whose type is 'mcu'.
		db.execSQL("delete from newSoftVersion where type = 'mcu'");
	}

	private void upgradeToVersion7(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE diagnose ADD COLUMN msgUID char(10)");
		db.execSQL("update diagnose set msgUID='-1'");
	}

	private void upgradeToVersion8(SQLiteDatabase db){
		db.execSQL(CREATE_TABLE_LOGS);
	}

	private void upgradeToVersion9(SQLiteDatabase db){
		db.execSQL("alter table userInfo add column patchShowOriginal Integer");
		// The string '0' goes into an Integer column, and SQLite's type affinity stores it as
		// integer 0.
		db.execSQL("update userInfo set patchShowOriginal = '0'");
	}

	private void upgradeToVersion10(SQLiteDatabase db){
		db.execSQL(CREATE_TABLE_ASSOCIATEDUSERINFO);
		db.execSQL(CREATE_TABLE_USERNAMEBINDDATA);
	}

	private void upgradeToVersion11(SQLiteDatabase db){
		db.execSQL("ALTER TABLE ecgMainTable ADD COLUMN deviceName char(20)");
		// Names each existing recording by its device_type. Rows of other types keep a null
		// deviceName.
		db.execSQL("update ecgMainTable set deviceName='TH802' where device_type=1");
		db.execSQL("update ecgMainTable set deviceName='TH902' where device_type=2");
	}

	private void upgradeToVersion12(SQLiteDatabase db){
		// No backfill, so existing userInfo rows keep a null lastDeviceSN.
		db.execSQL("ALTER TABLE userInfo ADD COLUMN lastDeviceSN char(15)");
	}
}
