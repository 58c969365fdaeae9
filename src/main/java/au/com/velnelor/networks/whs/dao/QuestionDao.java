/*
 * Maps Question objects to and from rows of the questions table through DatabaseAdapter, and
 * carries each write on to the question's attachments through QuestionAttachmentDao. Each write
 * handles the question row first and its attachment rows after, so create can give each attachment
 * the row id that the insert returned. Reads fetch the questions of one section in ordering order
 * and fill each one with its attachments by row id. Every write goes through asContentValues and
 * every read through asQuestion, and the nested QuestionsDao holds the table URI, column names,
 * sort order and projection that they share.
 */
package au.com.velnelor.networks.whs.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.whs.model.Question;
import au.com.velnelor.networks.whs.model.QuestionAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides Database access for {@link Question}
 */
public class QuestionDao {


    /**
     * Create a new question and its attachments
     */
    public void create(Context context, Question question) {
        DatabaseAdapter dba = new DatabaseAdapter(context);

        // asContentValues leaves out _ID, so the database assigns the row id and this call returns
        // it; the question has no local row id until here.
        long _questionId = dba.insertReturnId(QuestionsDao.CONTENT_URI, asContentValues(question));
        // Kept on the question so the caller and the attachment loop below both see the new row
        // id.
        question.set_id(_questionId);
        dba.close();

        //Create Attachments
        QuestionAttachmentDao questionAttachmentDao = new QuestionAttachmentDao();
        for (QuestionAttachment aQuestionAttachement : question.getAttachments()) {
            // Each attachment gets two keys: question_id is the local row id just returned, and
            // questionId is the question's server id from getId.
            aQuestionAttachement.setQuestion_id(_questionId);
            aQuestionAttachement.setQuestionId(question.getId());
            questionAttachmentDao.create(context, aQuestionAttachement);
        }
    }

    /**
     * Update an existing question and its attachments
     *
     * @return number of updated question rows
     */
    public int update(Context context, Question question) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        // Rows are matched on the local _id, so the question must already hold the row id set by
        // create or by asQuestion; if no row has that id, rc is 0.
        String[] whereArgs = new String[]{String.valueOf(question.get_id())};
        int rc = dba.update(QuestionsDao.CONTENT_URI, asContentValues(question), QuestionsDao._ID + " = ?", whereArgs);
        dba.close();

        QuestionAttachmentDao questionAttachmentDao = new QuestionAttachmentDao();
        for (QuestionAttachment aQuestionAttachement : question.getAttachments()) {
            // Both keys are set again before each attachment update so they follow the question's
            // current row id and server id.
            aQuestionAttachement.setQuestion_id(question.get_id());
            aQuestionAttachement.setQuestionId(question.getId());
            questionAttachmentDao.update(context, aQuestionAttachement);
        }
        // Counts question rows only; the results of the attachment updates are not added in.
        return rc;
    }

    /**
     * Delete a question and its attachments
     */
    public void delete(Context context, Question question) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        String[] whereArgs = new String[]{String.valueOf(question.get_id())};
        // Removes the one row with this _id; the attachments deleted next are those in the
        // question's attachment list at the time of the call.
        dba.delete(QuestionsDao.CONTENT_URI, QuestionsDao._ID + " = ?", whereArgs);
        dba.close();

        QuestionAttachmentDao questionAttachmentDao = new QuestionAttachmentDao();
        for (QuestionAttachment aQuestionAttachment : question.getAttachments()) {
            questionAttachmentDao.delete(context, aQuestionAttachment);
        }
    }

    /**
     * Find questions by section id
     *
     * @return question list
     */
    public List<Question> findBySection_Id(Context context, long section_id) {
        List<Question> _rc;
        DatabaseAdapter dba = new DatabaseAdapter(context);
        QuestionAttachmentDao questionAttachmentDao = new QuestionAttachmentDao();

        Cursor cursor = null;

        try {
            // section_id is a long, so concatenation puts a plain number into the selection; rows
            // come back sorted by ordering, ascending.
            cursor = dba.query(QuestionsDao.CONTENT_URI, QuestionsDao.QUESTIONS_ALL_PROJECTION, QuestionsDao.SECTION_ID + " = " + section_id, null, QuestionsDao.ORDERING_SORT_ORDER);
            // A null or empty cursor takes the else branch, so callers get an empty list rather
            // than null.
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                _rc = new ArrayList<Question>(cursor.getCount());
                do {
                    Question question = asQuestion(cursor, new Question());
                    // Runs one attachment query per question row, keyed on the row id that
                    // asQuestion just read; for example, 5 questions cost 1 + 5 = 6 queries.
                    List<QuestionAttachment> questionAttachments = questionAttachmentDao.findByQuestion_Id(context, question.get_id());
                    question.setAttachments(questionAttachments);
                    _rc.add(question);
                } while (cursor.moveToNext());
            } else {
                _rc = new ArrayList<Question>(0);
            }
        } finally {
            // The finally block closes the cursor and the adapter even if mapping or an attachment
            // lookup throws.
            if (null != cursor) {
                cursor.close();
            }
            dba.close();
        }
        return _rc;
    }

    /**
     * Removes all the Questions matching the given Section ID.
     *
     * @param context   Context
     * @param sectionId Section ID
     */
    public void deleteAllQuestions(Context context, long sectionId) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        // A single delete on section_id removes every matching question row at once; unlike
        // delete, it does not call QuestionAttachmentDao.
        dba.delete(QuestionsDao.CONTENT_URI, QuestionsDao.SECTION_ID + " = ?",
                new String[]{sectionId + ""});
        dba.close();
    }

    /**
     * {@link Question} -> Values
     */
    public ContentValues asContentValues(Question model) {
        // _ID is not put, so the same values serve both insert, which gets a new row id, and
        // update, which keeps the row id named in its where clause.
        ContentValues contentValues = new ContentValues();
        contentValues.put(QuestionsDao.SECTION_ID, model.getSection_id());
        contentValues.put(QuestionsDao.ID, model.getId());
        contentValues.put(QuestionsDao.COMMENT, model.getComment());
        contentValues.put(QuestionsDao.VERSION, model.getVersion());
        contentValues.put(QuestionsDao.HAZARD_SOURCE, model.getHazardSource());
        contentValues.put(QuestionsDao.ACTIVITY_TYPE, model.getActivityType());
        contentValues.put(QuestionsDao.QUESTION, model.getQuestion());
        contentValues.put(QuestionsDao.RISK, model.getRisk());
        contentValues.put(QuestionsDao.INPUT_TYPE, model.getInputType());
        contentValues.put(QuestionsDao.ANSWER, model.getAnswer());
        // Valid answers are flattened to a single string here and rebuilt by
        // setValidAnswersFromString in asQuestion; the two must stay in step.
        contentValues.put(QuestionsDao.VALID_ANSWERS, model.getValidAnswersAsString());
        contentValues.put(QuestionsDao.ORDERING, model.getOrdering());
        contentValues.put(QuestionsDao.NUMBER_OF_ATTACHMENT, model.getNumberOfAttachment());
        return contentValues;
    }

    /**
     * Cursor -> {@link Question}
     */
    public Question asQuestion(Cursor cursor, Question model) {
        // Each column is looked up by name, so the cursor must contain every column read here, as
        // QUESTIONS_ALL_PROJECTION does; the model passed in is filled in place and returned.
        model.set_id(cursor.getLong(cursor.getColumnIndex(QuestionsDao._ID)));
        model.setSection_id(cursor.getLong(cursor.getColumnIndex(QuestionsDao.SECTION_ID)));
        model.setId(cursor.getLong(cursor.getColumnIndex(QuestionsDao.ID)));
        model.setComment(cursor.getString(cursor.getColumnIndex(QuestionsDao.COMMENT)));
        model.setVersion(cursor.getString(cursor.getColumnIndex(QuestionsDao.VERSION)));
        model.setHazardSource(cursor.getString(cursor.getColumnIndex(QuestionsDao.HAZARD_SOURCE)));
        model.setActivityType(cursor.getString(cursor.getColumnIndex(QuestionsDao.ACTIVITY_TYPE)));
        model.setQuestion(cursor.getString(cursor.getColumnIndex(QuestionsDao.QUESTION)));
        // risk, ordering and numberOfAttachment are read back as ints and the ids as longs,
        // matching the values written by asContentValues.
        model.setRisk(cursor.getInt(cursor.getColumnIndex(QuestionsDao.RISK)));
        model.setInputType(cursor.getString(cursor.getColumnIndex(QuestionsDao.INPUT_TYPE)));
        model.setAnswer(cursor.getString(cursor.getColumnIndex(QuestionsDao.ANSWER)));
        model.setValidAnswersFromString(cursor.getString(cursor.getColumnIndex(QuestionsDao.VALID_ANSWERS)));
        model.setOrdering(cursor.getInt(cursor.getColumnIndex(QuestionsDao.ORDERING)));
        model.setNumberOfAttachment(cursor.getInt(cursor.getColumnIndex(QuestionsDao.NUMBER_OF_ATTACHMENT)));

        return model;
    }


    /**
     * {@link DatabaseAdapter} table : "questions".
     */
    public static final class QuestionsDao implements BaseColumns {
        /**
         * Link to the Questions table where data is maintained.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + DatabaseAdapter.AUTHORITY + "/questions");

        /**
         * The default sort order for this table.
         */
        public static final String ORDERING_SORT_ORDER = "ordering ASC";

        /**
         * Row ID
         */
        public static final String _ID = "_id";

        /**
         * Section Row ID
         */
        public static final String SECTION_ID = "section_id";

        /**
         * Server ID
         */
        public static final String ID = "id";

        /**
         * Comment
         */
        public static final String COMMENT = "comment";

        /**
         * Version of the question
         */
        public static final String VERSION = "version";

        /**
         * Hazard source
         */
        public static final String HAZARD_SOURCE = "hazardSource";

        /**
         * Activity Type
         */
        public static final String ACTIVITY_TYPE = "activityType";

        /**
         * Question
         */
        public static final String QUESTION = "question";

        /**
         * Risk Level
         */
        public static final String RISK = "risk";

        /**
         * Input Type
         */
        public static final String INPUT_TYPE = "inputType";

        /**
         * Answer
         */
        public static final String ANSWER = "answer";

        /**
         * Valid Answer options
         */
        public static final String VALID_ANSWERS = "validAnswers";

        /**
         * Ordering
         */
        public static final String ORDERING = "ordering";

        /**
         * Number of attachments
         */
        public static final String NUMBER_OF_ATTACHMENT = "numberOfAttachment";

        /**
         * Columns which we want to query from the table
         */
        public static final String[] QUESTIONS_ALL_PROJECTION = {
                QuestionsDao._ID, QuestionsDao.ID, QuestionsDao.SECTION_ID, QuestionsDao.COMMENT, QuestionsDao.VERSION,
                QuestionsDao.HAZARD_SOURCE, QuestionsDao.ACTIVITY_TYPE, QuestionsDao.QUESTION,
                QuestionsDao.RISK, QuestionsDao.INPUT_TYPE, QuestionsDao.ANSWER, QuestionsDao.VALID_ANSWERS,
                QuestionsDao.ORDERING, QuestionsDao.NUMBER_OF_ATTACHMENT
        };

    }


}
