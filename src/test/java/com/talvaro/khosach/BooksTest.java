/*
 * Drives the book path through MainActivity end to end. Tapping a catalog row queues a download
 * from the local book server, and background work runs until a result toast appears. Tapping the
 * row again opens the book as a chapter list, whose text is reached through
 * MainActivity.currentBook. Each test starts from TestApp.reset with an empty server folder and no
 * earlier Back history. Files from TestApp.served are fetched over the server, and files under
 * TestApp.khosach are what the app finds on the device. Saved chapter, position, queue and my-list
 * state lives in the khosach preferences, which some tests fill before TestApp.start.
 */
package com.talvaro.khosach;

import static org.junit.Assert.*;

import android.content.Context;

import books.reader.core.DownloadQueue;
import books.reader.core.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    /**
     * A first tap on a row that isn't downloaded only queues it, so the queue toast must already
     * show. The result toast comes later from background work, and settle then lets the list
     * redraw with the new state.
     */
    private static void download(int row, String toast) {
        TestApp.tap(row);
        assertTrue(ShadowToast.showedToast("Sách được thêm vào danh sách chờ tải!"));
        TestApp.waitFor(() -> ShadowToast.showedToast(toast));
        TestApp.settle();
    }

    @Test
    public void tappingAZipBookDownloadsItThenOpensIt() throws Exception {
        // The book is served as loose chapter files under library/zip/a/, and its catalog id has
        // no extension.
        TestApp.write(TestApp.served("library/zip/a/01.txt"), "Một.");
        TestApp.write(TestApp.served("library/zip/a/02.txt"), "Hai.");
        TestApp.catalog("a\tAn\tNam\tTruyện\t1");
        MainActivity activity = TestApp.start();
        assertEquals("An - Nam - chưa tải", TestApp.rows().get(0));
        download(0, "Tải sách thành công");
        assertEquals("An - Nam - đã có", TestApp.rows().get(0));
        // No archive is kept on the device after the download; the queue-resume test shows the
        // chapters land as books/a/01.txt.
        assertFalse(TestApp.khosach("books/a.zip").exists());
        TestApp.tap(0);
        assertEquals("An", activity.getTitle().toString());
        // Chapter rows are the file names without .txt, 01 before 02. getChapterText is
        // zero-based, so index 1 is the text of 02.txt.
        assertEquals(Arrays.asList("01", "02"), TestApp.rows());
        assertEquals("Hai.", MainActivity.currentBook.getChapterText(1));
    }

    @Test
    public void anEpubIsReadInItsSpinesOrder() throws Exception {
        // The epub sits under a different root than the zip book, and its catalog id keeps the
        // .epub ending.
        String epub = "books-bucket/library/e/";
        TestApp.write(TestApp.served(epub + "META-INF/container.xml"), "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>");
        // The spine lists y before x, the reverse of the manifest, so chapter order must follow
        // the spine. y's href is relative to the OPF folder, giving OPS/text/y.xhtml.
        TestApp.write(TestApp.served(epub + "OPS/book.opf"), "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
                + "<item id=\"x\" href=\"x.xhtml\"/><item id=\"y\" href=\"text/y.xhtml\"/></manifest>"
                + "<spine><itemref idref=\"y\"/><itemref idref=\"x\"/></spine></package>");
        TestApp.write(TestApp.served(epub + "OPS/x.xhtml"), "<html><head><title>T</title></head><body><p>Chương sau.</p></body></html>");
        TestApp.write(TestApp.served(epub + "OPS/text/y.xhtml"), "<html><body><h1>Đầu</h1><p>Chương &amp; trước.</p></body></html>");
        TestApp.catalog("e.epub\tEm\tNam\tThơ\t1");
        TestApp.start();
        download(0, "Tải sách thành công");
        assertFalse(TestApp.khosach("books/e.epub").exists());
        TestApp.tap(0);
        // Epub chapters are named by three-digit number, not by file name.
        assertEquals(Arrays.asList("001", "002"), TestApp.rows());
        // The heading and paragraph become blocks joined by a blank line, and &amp; is decoded.
        // x's head title T does not appear in its chapter text.
        assertEquals("Đầu\n\nChương & trước.", MainActivity.currentBook.getChapterText(0));
        assertEquals("Chương sau.", MainActivity.currentBook.getChapterText(1));
    }

    @Test
    public void aFailedDownloadLeavesTheBookNotHere() throws Exception {
        // Nothing is served, so the download fails.
        TestApp.catalog("a\tAn\tNam\tTruyện\t1");
        TestApp.start();
        download(0, "Tải sách thất bại");
        assertEquals("An - Nam - chưa tải", TestApp.rows().get(0));
        // A failed book is dropped from the queue, not left waiting in it.
        assertTrue(DownloadQueue.pending.isEmpty());
    }

    @Test
    public void theQueueResumesAfterARestart() throws Exception {
        TestApp.write(TestApp.served("library/zip/a/01.txt"), "Một.");
        TestApp.catalog("a\tAn\tNam\tTruyện\t1");
        // Writing the queue preference before start makes the new activity find book a already
        // queued, so it downloads with no tap.
        TestApp.app().getSharedPreferences("khosach", Context.MODE_PRIVATE).edit().putString("queue", "a").commit();
        TestApp.start();
        TestApp.waitFor(() -> ShadowToast.showedToast("Tải sách thành công"));
        assertTrue(TestApp.khosach("books/a/01.txt").isFile());
        // The "?" default shows the key is still stored, with an empty value, once the queue has
        // finished.
        assertEquals("", TestApp.app().getSharedPreferences("khosach", Context.MODE_PRIVATE).getString("queue", "?"));
    }

    @Test
    public void openingRestoresTheSavedChapterAndRefusesAMissingBook() throws Exception {
        TestApp.textBook("a", "Một.", "Hai.");
        // Book m has format 2 with one mp3 per chapter, and its files exist when the list is first
        // shown.
        for (String mp3 : new String[]{"1.mp3", "2.mp3"}) TestApp.write(TestApp.khosach("books/m/" + mp3), "");
        TestApp.catalog("a\tAn\tNam\tTruyện\t1", "m\tMờ\tNam\tTruyện\t2");
        // Saved chapter and position are keyed by book id, so tapping a opens it at chapter 1,
        // position 7.
        TestApp.app().getSharedPreferences("khosach", Context.MODE_PRIVATE).edit()
                .putInt("chapter_a", 1).putInt("position_a", 7).commit();
        MainActivity activity = TestApp.start();
        TestApp.tap(0);
        assertEquals(1, MainActivity.currentBook.currentChapter);
        assertEquals(7, MainActivity.currentBook.position);
        // m's folder is deleted while a is open, so row 1 is tapped after its files are gone.
        // Opening must check the files at that moment and refuse with a toast.
        FileUtils.deleteRecursively(TestApp.khosach("books/m"));
        activity.onBackPressed();
        TestApp.settle();
        TestApp.tap(1);
        assertTrue(ShadowToast.showedToast("Sách Mờ không sẵn sàng!"));
    }

    @Test
    public void deleteRemovesTheFilesAndReopensTheList() throws Exception {
        TestApp.textBook("a", "Một.");
        TestApp.catalog("a\tAn\tNam\tTruyện\t1");
        MainActivity activity = TestApp.start();
        TestApp.tap(0);
        // Delete acts on the open book and returns to the all-books list, whose title is tất cả.
        activity.findViewById(R.id.deleteBook).performClick();
        TestApp.settle();
        assertFalse(new File(TestApp.khosach("books"), "a").exists());
        assertEquals("tất cả", activity.getTitle().toString());
        assertEquals("An - Nam - chưa tải", TestApp.rows().get(0));
    }

    @Test
    public void myListTogglesTheOpenBookAndBothOutliveARestart() throws Exception {
        TestApp.textBook("a", "Một.");
        TestApp.catalog("a\tAn\tNam\tTruyện\t1", "b\tBa\tNam\tTruyện\t1");
        MainActivity activity = TestApp.start();
        TestApp.tap(0);
        activity.findViewById(R.id.addRemoveMyList).performClick();
        assertEquals("Sách đã được thêm vào danh sách.", ShadowToast.getTextOfLatestToast());
        // A second start builds a new activity in the same process. Its title shows the book that
        // was open, and my list still holds that book.
        activity = TestApp.start();
        assertEquals("An", activity.getTitle().toString());
        activity.findViewById(R.id.bookMyList).performClick();
        assertEquals("Sách của tôi", activity.getTitle().toString());
        assertEquals(Arrays.asList("An - Nam - đã có"), TestApp.rows());
        TestApp.tap(0);
        // Toggling again on the open book removes it, leaving my list empty.
        activity.findViewById(R.id.addRemoveMyList).performClick();
        assertEquals("Sách đã được bỏ khỏi danh sách.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.bookMyList).performClick();
        assertEquals(0, TestApp.rows().size());
    }
}
