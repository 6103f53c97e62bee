/*
 * Checks how the catalog drives the book list. Genre and author menus filter it, a menu download
 * replaces it from the server, an update check reads the server's info file, and search filters by
 * title or author. Each test starts from TestApp.reset. Most write the catalog straight to the
 * device with TestApp.catalog before starting the activity.
 */
package com.talvaro.khosach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Two authors and two genres, with Nam Cao on rows a and c, so filters and name lists can be
     * checked against known counts.
     */
    private static final String[] BOOKS = {"a\tAn\tNam Cao\tTruyện\t1", "b\tBa\tTố Hữu\tThơ\t1", "c\tCa\tNam Cao\tThơ\t2"};

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void genreMenuListsThatGenre() throws Exception {
        TestApp.catalog(BOOKS);
        MainActivity activity = TestApp.start();
        TestApp.choose(R.id.bookGenres, "Thơ");
        assertEquals("Thơ", activity.getTitle().toString());
        // Only b and c have genre Thơ, and the count toast matches that filtered list.
        assertEquals(Arrays.asList("Ba - Tố Hữu - chưa tải", "Ca - Nam Cao - chưa tải"), TestApp.rows());
        assertTrue(ShadowToast.showedToast("Có 2 quyển sách."));
    }

    @Test
    public void authorMenuListsThatAuthorsBooks() throws Exception {
        TestApp.catalog(BOOKS);
        MainActivity activity = TestApp.start();
        // Author names start with the all entry, then list each author once in first-seen order.
        // Row a adds Nam Cao, row b adds Tố Hữu, and c's Nam Cao is not added again.
        assertEquals(Arrays.asList("tất cả", "Nam Cao", "Tố Hữu"), MainActivity.authorNames);
        TestApp.choose(R.id.bookAuthors, "Nam Cao");
        assertEquals("Nam Cao", activity.getTitle().toString());
        assertEquals(Arrays.asList("An - Nam Cao - chưa tải", "Ca - Nam Cao - chưa tải"), TestApp.rows());
        TestApp.choose(R.id.bookAuthors, "tất cả");
        assertEquals(3, TestApp.rows().size());
    }

    @Test
    public void downloadingTheListReloadsBooksAndNames() throws Exception {
        // There is no catalog on the device, so the list stays empty until the menu download
        // fetches this file.
        TestApp.write(TestApp.served("books-bucket/library/catalog/catalog.txt"), String.join("\n", BOOKS));
        MainActivity activity = TestApp.start();
        assertEquals(0, TestApp.rows().size());
        // Downloading twice must replace, not append. Rows stay at 3, and genre names hold only
        // the all entry, Truyện and Thơ.
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_download);
            TestApp.waitFor(() -> ShadowToast.showedToast("Tải danh sách sách thành công."));
            TestApp.settle();
        }
        assertEquals(3, TestApp.rows().size());
        assertEquals(Arrays.asList("tất cả", "Truyện", "Thơ"), MainActivity.genreNames);
    }

    @Test
    public void aFailedListDownloadSaysSoAndKeepsTheList() throws Exception {
        TestApp.catalog(BOOKS);
        MainActivity activity = TestApp.start();
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        // The server folder is empty, so the download fails and the catalog already on the device
        // stays.
        TestApp.waitFor(() -> ShadowToast.showedToast("Tải danh sách sách thất bại!"));
        TestApp.settle();
        assertEquals(3, TestApp.rows().size());
    }

    @Test
    public void updateCheckToastsANewListAndWhenAsked() throws Exception {
        // The news toast is built from the info file's first line and second line.
        TestApp.write(TestApp.served("books-bucket/library/info.txt"), "2026-12-01\n3\n");
        String news = "Danh sách sách cập nhật ngày 2026-12-01\nCó 3 đầu mục.";
        MainActivity activity = TestApp.start();
        TestApp.waitFor(() -> ShadowToast.showedToast(news));
        ShadowToast.reset();
        // A second start with the same info does not toast again, but the check menu item shows
        // the toast on request.
        activity = TestApp.start();
        assertFalse(ShadowToast.showedToast(news));
        shadowOf(activity).clickMenuItem(R.id.menu_check);
        TestApp.waitFor(() -> ShadowToast.showedToast(news));
    }

    @Test
    public void searchByTitleOrAuthorIgnoringCase() throws Exception {
        TestApp.catalog(BOOKS);
        MainActivity activity = TestApp.start();
        // Title search ignores case, so bA matches Ba and nothing else.
        TestApp.search("bA", false);
        assertEquals("Tìm kiếm", activity.getTitle().toString());
        assertEquals(Arrays.asList("Ba - Tố Hữu - chưa tải"), TestApp.rows());
        TestApp.search("nam cao", true);
        assertEquals(2, TestApp.rows().size());
    }

    @Test
    public void aBlankSearchDoesNothing() throws Exception {
        TestApp.catalog(BOOKS);
        MainActivity activity = TestApp.start();
        // Whitespace-only text is ignored, so title and list stay as they were.
        TestApp.search("   ", false);
        assertEquals("tất cả", activity.getTitle().toString());
        assertEquals(3, TestApp.rows().size());
    }
}
