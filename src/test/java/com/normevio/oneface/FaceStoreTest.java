/*
 * Exercises FaceManager's storage in DBHelper's tables, using enrolments and matching records that
 * FaceScanner captures from drawn camera frames. It covers adding, updating and removing enrolled
 * rows, one-to-one verification, and the temporary table fed from photo files. Both tables are
 * emptied first, and rows are counted with direct SQL.
 */
package com.normevio.oneface;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.normevio.oneface.env.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Jobs 5 to 9: the face store of FaceManager, fed with what FaceScanner captures. */
@RunWith(RobolectricTestRunner.class)
public class FaceStoreTest {
    Faces.Recorder recorder = new Faces.Recorder();
    FaceScanner scanner;
    FaceManager manager;

    @Before
    public void setUp() {
        Faces.setUpHost();
        Faces.clearTables();
        scanner = Faces.scanner(recorder);
        manager = Faces.manager();
    }

    byte[] enrolment(int person) {
        // Each helper call opens and releases a camera of its own, then returns the last bytes the
        // recorder got.
        return Faces.enrolment(scanner, recorder, person);
    }

    byte[] record(int person) {
        return Faces.matchingRecord(scanner, recorder, person);
    }

    @Test
    public void addStoresARowAndRefusesBadInput() {
        byte[] faces = enrolment(1);
        // addFace takes the three-record enrolment bytes, and addCharacter takes the three
        // features already extracted; each leaves one row for its user.
        assertTrue(manager.addFace(1, faces));
        assertTrue(manager.addCharacter(2, scanner.retrieveCharacter(enrolment(2), FaceScanner.MODE_ENROLL)));
        assertEquals(1, Faces.rows("tblFace", 1));
        assertEquals(1, Faces.rows("tblFace", 2));

        // User 0 is refused. So are enrolment bytes one byte short or only 4 bytes long, and
        // feature bytes holding just one feature. None of these writes a row.
        assertFalse(manager.addFace(0, faces));
        assertFalse(manager.addFace(3, Arrays.copyOf(faces, faces.length - 1)));
        assertFalse(manager.addFace(3, Arrays.copyOf(faces, 4)));
        assertFalse(manager.addCharacter(0, new byte[3 * 4016]));
        assertFalse(manager.addCharacter(3, new byte[4016]));
        assertEquals(0, Faces.rows("tblFace", 3));
    }

    @Test
    public void updateReplacesTheStoredFeature() {
        manager.addFace(5, enrolment(1));
        // The update overwrites rather than adds: afterwards person 1 no longer matches user 5 and
        // person 2 does.
        assertTrue(manager.updateFace(5, enrolment(2)));
        assertFalse(manager.matchFace(5, record(1)));
        assertTrue(manager.matchFace(5, record(2)));

        assertTrue(manager.updateCharacter(5, scanner.retrieveCharacter(enrolment(1), FaceScanner.MODE_ENROLL)));
        assertTrue(manager.matchFace(5, record(1)));
        // After two updates, user 5 still has a single row.
        assertEquals(1, Faces.rows("tblFace", 5));
    }

    @Test
    public void removeOneAndAll() {
        manager.addFace(1, enrolment(1));
        manager.addFace(2, enrolment(2));
        // Removing user 1 leaves user 2's row, and removeAllFaces then clears the table.
        manager.removeFace(1);
        assertEquals(0, Faces.rows("tblFace", 1));
        assertEquals(1, Faces.rows("tblFace", 2));
        manager.removeAllFaces();
        assertEquals(0, Faces.rows("tblFace", 2));
    }

    @Test
    public void verifyOneToOne() {
        manager.addFace(1, enrolment(1));
        byte[] same = record(1), other = record(2);
        assertTrue(manager.matchFace(1, same));
        assertFalse(manager.matchFace(1, other));
        // A user with no row never matches.
        assertFalse(manager.matchFace(9, same));
        // matchCharacter compares an already extracted feature with the stored one and gives the
        // same outcomes as matchFace on the record.
        assertTrue(manager.matchCharacter(1, scanner.retrieveCharacter(same, FaceScanner.MODE_MATCHING)));
        assertFalse(manager.matchCharacter(1, scanner.retrieveCharacter(other, FaceScanner.MODE_MATCHING)));
        assertFalse(manager.matchCharacter(9, scanner.retrieveCharacter(same, FaceScanner.MODE_MATCHING)));
    }

    @Test
    public void temporaryFacesFromPhotos() throws Exception {
        // A photo with a face gives one row in the temporary table. User 0 and a faceless photo
        // are refused and leave no row.
        assertTrue(manager.addTempFace(4, Faces.photo(1)));
        assertEquals(1, Faces.rows("tblFaceTemp", 4));
        assertFalse(manager.addTempFace(0, Faces.photo(1)));
        assertFalse(manager.addTempFace(6, Faces.photo(0)));
        assertEquals(0, Faces.rows("tblFaceTemp", 6));

        byte[] person2 = scanner.retrieveCharacter(record(2), FaceScanner.MODE_MATCHING);
        // The feature stored from person 2's photo matches the feature of person 2's camera
        // record, so photo and camera captures yield comparable features.
        assertTrue(manager.updateTempFace(4, Faces.photo(2)));
        try (Cursor cursor = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT face FROM tblFaceTemp WHERE userId = ?", new String[]{"4"})) {
            assertTrue(cursor.moveToFirst());
            assertTrue(scanner.matchFeature(cursor.getBlob(0), person2) > FaceManager.THRESHOLD_MATCH_VAL);
        }
        manager.removeTempFace(4);
        assertEquals(0, Faces.rows("tblFaceTemp", 4));
    }
}
