/*
 * Maps Section objects to and from rows of the sections table and carries each write on to the
 * section's questions through QuestionDao, which in turn handles their attachments. A section row
 * is written before its questions, so create can give each question the new row id as its
 * section_id. Reads fetch the sections of one template in ordering order, close that cursor, and
 * only then load each section's questions. The nested SectionsDao supplies the table URI, column
 * names, sort order and projection that the query and the two mapping methods share.
 */
package au.com.velnelor.networks.whs.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.whs.model.Question;
import au.com.velnelor.networks.whs.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides Database access for {@link Section}
 */
public class SectionDao {


    /**
     * Create a new Section and its questions
     */
    public void create(Context context, Section section) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        // No _ID is put, so the database assigns the row id that this call returns.
        long sectionId = dba.insertReturnId(SectionsDao.CONTENT_URI, asContentValues(section));
        section.set_id(sectionId);
        dba.close();

        QuestionDao questionDao = new QuestionDao();
        for (Question aQuestion : section.getQuestions()) {
            // Questions are linked by the section's local row id, not its server id;
            // QuestionDao.create then inserts each question together with its attachments.
            aQuestion.setSection_id(section.get_id());
            questionDao.create(context, aQuestion);
        }
    }

    /**
     * Update an existing Section and its questions
     *
     * @return number of updated section rows
     */
    public int update(Context context, Section section) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        String[] whereArgs = new String[]{String.valueOf(section.get_id())};
        // Matched on the local _id; rc counts the section rows updated and does not include
        // questions.
        int rc = dba.update(SectionsDao.CONTENT_URI, asContentValues(section), SectionsDao._ID + " = ?", whereArgs);
        dba.close();

        QuestionDao questionDao = new QuestionDao();
        for (Question aQuestion : section.getQuestions()) {
            // section_id is not set again here, so each question must already hold this section's
            // row id from create or from a load.
            questionDao.update(context, aQuestion);
        }
        return rc;
    }

    /**
     * Delete a Section and its questions.
     */
    public void delete(Context context, Section section) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        String[] whereArgs = new String[]{String.valueOf(section.get_id())};
        // The section row is removed first; each question in the section's list is then deleted
        // along with the attachments on its list.
        dba.delete(SectionsDao.CONTENT_URI, SectionsDao._ID + " = ?", whereArgs);
        dba.close();

        QuestionDao questionDao = new QuestionDao();
        for (Question aQuestion : section.getQuestions()) {
            questionDao.delete(context, aQuestion);
        }
    }

    /**
     * Find sections by template ID
     *
     * @return section list
     */
    public List<Section> findByTemplate_Id(Context context, long template_id) {
        List<Section> _rc;
        DatabaseAdapter dba = new DatabaseAdapter(context);
        Cursor cursor = null;

        try {
            // template_id is a long, so concatenation puts a plain number into the selection;
            // results are sorted by ordering, ascending.
            cursor = dba.query(SectionsDao.CONTENT_URI, SectionsDao.SECTIONS_ALL_PROJECTION, SectionsDao.TEMPLATE_ID + " = " + template_id, null, SectionsDao.ORDERING_SORT_ORDER);
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                _rc = new ArrayList<Section>(cursor.getCount());
                do {
                    _rc.add(asSection(cursor, new Section()));
                } while (cursor.moveToNext());
            } else {
                // No rows gives an empty list rather than null, and the question loop below then
                // does nothing.
                _rc = new ArrayList<Section>(0);
            }
        } finally {
            // The cursor and adapter are closed before any questions load, so this method never
            // holds its section cursor open during the nested queries.
            if (null != cursor) {
                cursor.close();
            }
            dba.close();
        }

        // Each section costs one question query and each question one attachment query; a template
        // with 3 sections of 4 questions each runs 1 + 3 + 12 = 16 queries.
        QuestionDao questionDao = new QuestionDao();
        for (Section aSection : _rc) {
            List<Question> questions = questionDao.findBySection_Id(context, aSection.get_id());
            aSection.setQuestions(questions);
        }

        return _rc;
    }

    /**
     * Removes all the Section matching the given template ID.
     *
     * @param context    Context
     * @param templateId Template ID
     */
    public void deleteAllSections(Context context, long templateId) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        // A single delete on template_id removes the matching section rows; unlike delete, it does
        // not go through QuestionDao.
        dba.delete(SectionsDao.CONTENT_URI, SectionsDao.TEMPLATE_ID + " = ?",
                new String[]{templateId + ""});
        dba.close();
    }

    /**
     * {@link Section} -> Contentvalues
     */
    public ContentValues asContentValues(Section model) {
        // _ID is left out so these values serve both insert and the update by row id.
        ContentValues contentValues = new ContentValues();
        contentValues.put(SectionsDao.TEMPLATE_ID, model.getTemplate_id());
        contentValues.put(SectionsDao.ID, model.getId());
        contentValues.put(SectionsDao.NAME, model.getName());
        contentValues.put(SectionsDao.VERSION, model.getVersion());
        contentValues.put(SectionsDao.ORDERING, model.getOrdering());
        return contentValues;
    }

    /**
     * Cursor -> {@link Section}
     */
    public Section asSection(Cursor cursor, Section model) {
        // Columns are looked up by name, so the cursor must contain every column read here, as
        // SECTIONS_ALL_PROJECTION does; the model passed in is filled in place and returned.
        model.set_id(cursor.getLong(cursor.getColumnIndex(SectionsDao._ID)));
        model.setTemplate_id(cursor.getLong(cursor.getColumnIndex(SectionsDao.TEMPLATE_ID)));
        model.setId(cursor.getLong(cursor.getColumnIndex(SectionsDao.ID)));
        model.setName(cursor.getString(cursor.getColumnIndex(SectionsDao.NAME)));
        model.setVersion(cursor.getString(cursor.getColumnIndex(SectionsDao.VERSION)));
        model.setOrdering(cursor.getInt(cursor.getColumnIndex(SectionsDao.ORDERING)));
        return model;
    }


    /**
     * {@link DatabaseAdapter} table : "sections".
     */
    public static final class SectionsDao implements BaseColumns {
        /**
         * Link to the Sections table where data is maintained.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + DatabaseAdapter.AUTHORITY + "/sections");

        /**
         * The default sort order for this table.
         */
        public static final String ORDERING_SORT_ORDER = "ordering ASC";

        /**
         * Row ID
         */
        public static final String _ID = "_id";

        /**
         * Template ID
         */
        public static final String TEMPLATE_ID = "template_id";

        /**
         * Server ID
         */
        public static final String ID = "id";

        /**
         * Name of the Section
         */
        public static final String NAME = "name";

        /**
         * Version of the Sections
         */
        public static final String VERSION = "version";

        /**
         * Ordering
         */
        public static final String ORDERING = "ordering";

        /**
         * Columns which we want to query from the table
         */
        public static final String[] SECTIONS_ALL_PROJECTION = {
                SectionsDao._ID, SectionsDao.ID, SectionsDao.TEMPLATE_ID, SectionsDao.NAME,
                SectionsDao.VERSION, SectionsDao.ORDERING,
        };

    }


}
