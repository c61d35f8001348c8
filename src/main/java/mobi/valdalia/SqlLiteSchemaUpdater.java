/*
 * Brings an existing database up to the current layout by running a fixed chain of versioned
 * migration scripts through one shared database client. updateSchema compares the stored version
 * with eight thresholds and calls every script whose threshold is at or above it, in ascending
 * order, so later scripts can rely on columns and rows produced by earlier ones. Each script opens
 * its own transaction, runs its statements in sequence and commits. Any exception is printed and
 * rolled back inside that script, so one failed script does not stop the ones after it.
 */
package mobi.valdalia;

import android.content.Context;

import com.evririo.android.library.database.DatabaseClient;
import com.evririo.android.library.database.SQLQuery;

public class SqlLiteSchemaUpdater {
	/**
	 * Set once by the constructor and used by every script, so all migrations for one updater
	 * instance go through the same client and its transaction calls.
	 */
	private final DatabaseClient dbClient;

	/**
	 * The client is obtained from the given context here, before any script can run.
	 */
	public SqlLiteSchemaUpdater(Context context){
		dbClient = DatabaseClient.init(context);
	}

	/**
	 * Thresholds are inclusive and checked independently rather than as an else-if chain, so every
	 * matching script runs in turn. For example, oldVersion 176 runs scripts 176, 189, 195, 213
	 * and 240, oldVersion 240 runs only script 240, and oldVersion 241 runs none. Errors never
	 * propagate out of a script, so a caller cannot tell from this method whether each script
	 * committed.
	 */
	public void updateSchema(final int oldVersion, final int newVersion) {
		// The order of these checks matters: script 100 adds the dark column and script 118
		// removes rows 1 and 15, and script 240 depends on both when it rewrites the backgrounds
		// table.
		if (oldVersion <= 100)
			runUpdateScript100();
		if (oldVersion <= 118)
			runUpdateScript118();
		if (oldVersion <= 173)
			runUpdateScript173();
		if (oldVersion <= 176)
			runUpdateScript176();
		if (oldVersion <= 189)
			runUpdateScript189();
		if (oldVersion <= 195)
			runUpdateScript195();
		if (oldVersion <= 213)
			runUpdateScript213();
        if (oldVersion <= 240)
            runUpdateScript240();
	}

    /**
     * synchronized locks on this instance for one script only. The lock is released between the
     * calls that updateSchema makes, so it serializes individual scripts, not the whole upgrade.
     */
    private synchronized void runUpdateScript100(){
        try {
            dbClient.beginTransaction();
            // The column must exist before the two UPDATEs below can write to it, which is why the
            // ALTER comes first in the transaction.
            SQLQuery q1 = new SQLQuery("ALTER TABLE card_backgrounds ADD COLUMN dark INTEGER");
            dbClient.execute(q1);
            // Every existing row starts at 0 and only the listed ids are then flipped to 1, so any
            // background outside the list ends up with an explicit 0 rather than NULL. For
            // example, id 12 becomes 1 and id 2 stays 0.
            SQLQuery q2 = new SQLQuery("UPDATE card_backgrounds SET dark=0");
            dbClient.execute(q2);
            SQLQuery q3 = new SQLQuery("UPDATE card_backgrounds SET dark=1 WHERE background_id IN (11, 12, 13, 14, 25, 26, 27, 28)");
            dbClient.execute(q3);

            // Reached only if all three statements succeeded; an exception from any execute skips
            // the commit and goes to the catch block.
            dbClient.commitTransaction();
        } catch (Exception e){
            // The exception is logged and swallowed, so the method returns normally and
            // updateSchema carries on with the next script.
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    private synchronized void runUpdateScript118(){
        try {
            dbClient.beginTransaction();
            // Rows 1 and 15 are removed here, and script 240 later re-creates them with INSERT. An
            // UPDATE for these ids there would match no rows.
            SQLQuery q1 = new SQLQuery("DELETE FROM card_backgrounds WHERE background_id = 1 OR background_id = 15");
            dbClient.execute(q1);

            dbClient.commitTransaction();
        } catch (Exception e){
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    private synchronized void runUpdateScript173(){
        try {
            dbClient.beginTransaction();
            SQLQuery q1 = new SQLQuery("ALTER TABLE contacts ADD COLUMN owner_can_edit INTEGER");
            dbClient.execute(q1);
            // Only rows whose owner is exactly 0 or 1 get a value. Rows with any other owner,
            // including NULL, keep owner_can_edit as NULL.
            SQLQuery q2 = new SQLQuery("UPDATE contacts SET owner_can_edit=0 WHERE owner = 0");
            dbClient.execute(q2);
            SQLQuery q3 = new SQLQuery("UPDATE contacts SET owner_can_edit=1 WHERE owner = 1");
            dbClient.execute(q3);

            dbClient.commitTransaction();
        } catch (Exception e){
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Adds the sync-related contact columns and creates the accounts table in one transaction. All
     * six ALTERs must come before the two UPDATEs that write local_changes and local_update_date.
     */
    private synchronized void runUpdateScript176(){
        try {
            dbClient.beginTransaction();

            SQLQuery q1 = new SQLQuery("ALTER TABLE contacts ADD COLUMN local_changes INTEGER");
            dbClient.execute(q1);

            SQLQuery q2 = new SQLQuery("ALTER TABLE contacts ADD COLUMN sync_status TEXT");
            dbClient.execute(q2);

            SQLQuery q3 = new SQLQuery("ALTER TABLE contacts ADD COLUMN account_id INTEGER");
            dbClient.execute(q3);

            SQLQuery q4 = new SQLQuery("ALTER TABLE contacts ADD COLUMN cloud_id TEXT");
            dbClient.execute(q4);

            SQLQuery q51 = new SQLQuery("ALTER TABLE contacts ADD COLUMN update_date REAL");
            dbClient.execute(q51);

            SQLQuery q5 = new SQLQuery("ALTER TABLE contacts ADD COLUMN local_update_date REAL");
            dbClient.execute(q5);

            // Only rows with a NULL deleted flag are touched: they get deleted=0 and
            // local_changes=1. Rows that already had a deleted value keep local_changes as NULL.
            SQLQuery q6 = new SQLQuery("UPDATE contacts SET deleted=0, local_changes=1 WHERE deleted IS NULL");
            dbClient.execute(q6);

            // System.currentTimeMillis() gives milliseconds since the Unix epoch. It is computed
            // once and concatenated into the SQL text, so every contact row receives the same
            // value in the REAL column.
            SQLQuery q7 = new SQLQuery("UPDATE contacts SET local_update_date=" + System.currentTimeMillis());
            dbClient.execute(q7);

            // account_id autoincrements and active defaults to 1 when an insert omits it.
            // account_type and owner_id are NOT NULL with no default, so every insert must supply
            // them.
            SQLQuery q8 = new SQLQuery("create table accounts ("
                    + "account_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_type TEXT NOT NULL, "
                    + "account_name TEXT, "
                    + "company_name TEXT, "
                    + "active INTEGER NOT NULL DEFAULT '1', "
                    + "valid INTEGER, "
                    + "owner_id INTEGER NOT NULL, "
                    + "can_edit INTEGER, "
                    + "can_create INTEGER, "
                    + "can_delete INTEGER"
                    + ");");
            dbClient.execute(q8);

            dbClient.commitTransaction();
        } catch (Exception e){
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Creates the business_card_events table only; no existing rows are changed, so there is no
     * data step to order against.
     */
    private synchronized void runUpdateScript189(){
        try {
            dbClient.beginTransaction();

            SQLQuery q1 = new SQLQuery("create table business_card_events (" +
                    "business_card_event_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "event_type TEXT, " +
                    "card_id TEXT, " +
                    "cloud_id TEXT, " +
                    "state TEXT" +
                    ");");
            dbClient.execute(q1);

            dbClient.commitTransaction();
        } catch (Exception e){
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Adds three contact columns, backfills two of them, then creates the folder tables. The
     * UPDATEs depend on the ALTERs above them having succeeded in the same transaction.
     */
    private synchronized void runUpdateScript195(){
        try {
            dbClient.beginTransaction();

            SQLQuery q1 = new SQLQuery("ALTER TABLE contacts ADD COLUMN received_date REAL");
            dbClient.execute(q1);

            SQLQuery q2 = new SQLQuery("ALTER TABLE contacts ADD COLUMN scanned INTEGER");
            dbClient.execute(q2);

            SQLQuery q3 = new SQLQuery("ALTER TABLE contacts ADD COLUMN ocr INTEGER");
            dbClient.execute(q3);

            // scanned and ocr are set to 0 on every existing contact so they are not NULL, while
            // received_date is left NULL for existing rows.
            SQLQuery q4 = new SQLQuery("UPDATE contacts SET scanned=0");
            dbClient.execute(q4);

            SQLQuery q5 = new SQLQuery("UPDATE contacts SET ocr=0");
            dbClient.execute(q5);

            // deleted is NOT NULL with default 0, so inserts that omit it produce rows with
            // deleted=0. user_id has no default and must always be given.
            SQLQuery q6 = new SQLQuery("CREATE TABLE bcb_folders (" +
                    "folder_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT, " +
                    "user_id INTEGER NOT NULL , " +
                    "deleted INTEGER NOT NULL DEFAULT '0')");
            dbClient.execute(q6);

            // folder_id and card_id are plain integers with no foreign key declared, so the schema
            // itself does not check that the folder or card exists.
            SQLQuery q7 = new SQLQuery("CREATE TABLE bcb_folders_cards (" +
                    "folder_card_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "folder_id INTEGER NOT NULL, " +
                    "card_id INTEGER NOT NULL, " +
                    "user_id INTEGER NOT NULL, " +
                    "timestamp INTEGER, " +
                    "deleted INTEGER NOT NULL DEFAULT '0', " +
                    "external_id TEXT)");
            dbClient.execute(q7);

            dbClient.commitTransaction();
        } catch (Exception e){
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Creates the beacons table. major, minor and timestamp are all NOT NULL with no default, so
     * every insert must supply them.
     */
    private synchronized void runUpdateScript213(){
        try {
            dbClient.beginTransaction();

            SQLQuery q1 = new SQLQuery("CREATE TABLE beacons (" +
                    "beacon_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "major INT NOT NULL, " +
                    "minor INT NOT NULL, " +
                    "timestamp LONG NOT NULL)");
            dbClient.execute(q1);

            dbClient.commitTransaction();
        } catch (Exception e){
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Rewrites card_backgrounds into 27 personal rows (ids 1 to 27) and 27 company rows (ids 28 to
     * 54), each pointing at one of the same 27 image paths. Ids 2 to 14 and 16 to 28 are updated
     * in place; if such a row is missing, its UPDATE matches nothing and that id stays absent. Ids
     * 1 and 15 and ids 29 to 54 are inserted. Because everything runs in one transaction, a
     * failure on any of the 54 statements discards the whole rewrite.
     */
    private synchronized void runUpdateScript240(){
        try {
            dbClient.beginTransaction();

            // personal backgrounds
            SQLQuery q1 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (1, 'personal', 'redesign_backgrounds/1.jpg', 1)");
            // Id 1 is inserted with an explicit background_id and all four columns listed. It uses
            // image 1, the same file that company row 28 points to below.
            dbClient.execute(q1);

            // Each UPDATE sets type, path and dark together, so the row is fully defined by this
            // script whatever earlier scripts stored. For personal rows, the image number in the
            // path equals background_id.
            SQLQuery q2 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/2.jpg', dark=1 WHERE background_id = 2");
            dbClient.execute(q2);
            SQLQuery q3 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/3.jpg', dark=1 WHERE background_id = 3");
            dbClient.execute(q3);
            SQLQuery q4 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/4.jpg', dark=1 WHERE background_id = 4");
            dbClient.execute(q4);
            SQLQuery q5 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/5.jpg', dark=1 WHERE background_id = 5");
            dbClient.execute(q5);
            SQLQuery q6 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/6.jpg', dark=1 WHERE background_id = 6");
            dbClient.execute(q6);
            SQLQuery q7 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/7.jpg', dark=1 WHERE background_id = 7");
            dbClient.execute(q7);
            SQLQuery q8 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/8.jpg', dark=1 WHERE background_id = 8");
            dbClient.execute(q8);
            SQLQuery q9 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/9.jpg', dark=1 WHERE background_id = 9");
            dbClient.execute(q9);
            SQLQuery q10 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/10.jpg', dark=1 WHERE background_id = 10");
            dbClient.execute(q10);
            SQLQuery q11 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/11.jpg', dark=1 WHERE background_id = 11");
            dbClient.execute(q11);
            SQLQuery q12 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/12.jpg', dark=1 WHERE background_id = 12");
            dbClient.execute(q12);
            SQLQuery q13 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/13.jpg', dark=1 WHERE background_id = 13");
            dbClient.execute(q13);
            // dark follows a fixed pattern by image: images 1 to 13, 15 and 16 get dark=1, and
            // image 14 and images 17 to 27 get dark=0. The company rows below repeat the same flag
            // for the same image.
            SQLQuery q14 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/14.jpg', dark=0 WHERE background_id = 14");
            dbClient.execute(q14);
            // Id 15 is inserted rather than updated because script 118 deleted it; id 16 below
            // goes back to an UPDATE.
            SQLQuery q15 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (15, 'personal', 'redesign_backgrounds/15.jpg', 1)");
            dbClient.execute(q15);
            SQLQuery q16 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/16.jpg', dark=1 WHERE background_id = 16");
            dbClient.execute(q16);
            SQLQuery q17 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/17.jpg', dark=0 WHERE background_id = 17");
            dbClient.execute(q17);
            SQLQuery q18 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/18.jpg', dark=0 WHERE background_id = 18");
            dbClient.execute(q18);
            SQLQuery q19 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/19.jpg', dark=0 WHERE background_id = 19");
            dbClient.execute(q19);
            SQLQuery q20 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/20.jpg', dark=0 WHERE background_id = 20");
            dbClient.execute(q20);
            SQLQuery q21 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/21.jpg', dark=0 WHERE background_id = 21");
            dbClient.execute(q21);
            SQLQuery q22 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/22.jpg', dark=0 WHERE background_id = 22");
            dbClient.execute(q22);
            SQLQuery q23 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/23.jpg', dark=0 WHERE background_id = 23");
            dbClient.execute(q23);
            SQLQuery q24 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/24.jpg', dark=0 WHERE background_id = 24");
            dbClient.execute(q24);
            SQLQuery q25 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/25.jpg', dark=0 WHERE background_id = 25");
            dbClient.execute(q25);
            SQLQuery q26 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/26.jpg', dark=0 WHERE background_id = 26");
            dbClient.execute(q26);
            SQLQuery q27 = new SQLQuery("UPDATE card_backgrounds SET type='personal', background_url='redesign_backgrounds/27.jpg', dark=0 WHERE background_id = 27");
            dbClient.execute(q27);

            // company backgrounds
            SQLQuery q28 = new SQLQuery("UPDATE card_backgrounds SET type='company', background_url='redesign_backgrounds/1.jpg', dark=1 WHERE background_id = 28");
            // Row 28 is reused through UPDATE and switched to type company. Company ids are the
            // image number plus 27, so id 28 maps to 1.jpg and id 54 to 27.jpg.
            dbClient.execute(q28);
            SQLQuery q29 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (29, 'company', 'redesign_backgrounds/2.jpg', 1)");
            dbClient.execute(q29);
            SQLQuery q30 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (30, 'company', 'redesign_backgrounds/3.jpg', 1)");
            dbClient.execute(q30);
            SQLQuery q31 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (31, 'company', 'redesign_backgrounds/4.jpg', 1)");
            dbClient.execute(q31);
            SQLQuery q32 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (32, 'company', 'redesign_backgrounds/5.jpg', 1)");
            dbClient.execute(q32);
            SQLQuery q33 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (33, 'company', 'redesign_backgrounds/6.jpg', 1)");
            dbClient.execute(q33);
            SQLQuery q34 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (34, 'company', 'redesign_backgrounds/7.jpg', 1)");
            dbClient.execute(q34);
            SQLQuery q35 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (35, 'company', 'redesign_backgrounds/8.jpg', 1)");
            dbClient.execute(q35);
            SQLQuery q36 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (36, 'company', 'redesign_backgrounds/9.jpg', 1)");
            dbClient.execute(q36);
            SQLQuery q37 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (37, 'company', 'redesign_backgrounds/10.jpg', 1)");
            dbClient.execute(q37);
            SQLQuery q38 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (38, 'company', 'redesign_backgrounds/11.jpg', 1)");
            dbClient.execute(q38);
            SQLQuery q39 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (39, 'company', 'redesign_backgrounds/12.jpg', 1)");
            dbClient.execute(q39);
            SQLQuery q40 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (40, 'company', 'redesign_backgrounds/13.jpg', 1)");
            dbClient.execute(q40);
            SQLQuery q41 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (41, 'company', 'redesign_backgrounds/14.jpg', 0)");
            // Id 41 maps to image 14 (41 minus 27) and gets dark=0, matching personal row 14.
            dbClient.execute(q41);
            SQLQuery q42 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (42, 'company', 'redesign_backgrounds/15.jpg', 1)");
            dbClient.execute(q42);
            SQLQuery q43 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (43, 'company', 'redesign_backgrounds/16.jpg', 1)");
            dbClient.execute(q43);
            SQLQuery q44 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (44, 'company', 'redesign_backgrounds/17.jpg', 0)");
            dbClient.execute(q44);
            SQLQuery q45 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (45, 'company', 'redesign_backgrounds/18.jpg', 0)");
            dbClient.execute(q45);
            SQLQuery q46 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (46, 'company', 'redesign_backgrounds/19.jpg', 0)");
            dbClient.execute(q46);
            SQLQuery q47 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (47, 'company', 'redesign_backgrounds/20.jpg', 0)");
            dbClient.execute(q47);
            SQLQuery q48 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (48, 'company', 'redesign_backgrounds/21.jpg', 0)");
            dbClient.execute(q48);
            SQLQuery q49 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (49, 'company', 'redesign_backgrounds/22.jpg', 0)");
            dbClient.execute(q49);
            SQLQuery q50 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (50, 'company', 'redesign_backgrounds/23.jpg', 0)");
            dbClient.execute(q50);
            SQLQuery q51 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (51, 'company', 'redesign_backgrounds/24.jpg', 0)");
            dbClient.execute(q51);
            SQLQuery q52 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (52, 'company', 'redesign_backgrounds/25.jpg', 0)");
            dbClient.execute(q52);
            SQLQuery q53 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (53, 'company', 'redesign_backgrounds/26.jpg', 0)");
            dbClient.execute(q53);
            SQLQuery q54 = new SQLQuery("INSERT INTO card_backgrounds('background_id','type','background_url','dark') VALUES (54, 'company', 'redesign_backgrounds/27.jpg', 0)");
            dbClient.execute(q54);

            // Commit happens only after all 54 statements have executed; any exception before it
            // skips the commit and rolls back the whole batch.
            dbClient.commitTransaction();
        } catch (Exception e){
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }
}
