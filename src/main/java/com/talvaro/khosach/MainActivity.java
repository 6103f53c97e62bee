/*
 * Runs a book reader that plays chapters either as text-to-speech (format 1) or as MP3 files
 * through a MediaPlayer (format 2), on top of a catalog of books held in memory. The catalog is
 * loaded and filtered on AsyncTask worker threads into static lists, and the list view shows
 * either books (mode 0) or the open book's chapters (mode 1), with mode 2 blocking the buttons
 * while data loads. onCreate restores settings and preferences; once storage permission is in
 * place, loadBooks loads the catalog and reopens the saved list or book, then starts any queued
 * book downloads. Each list, book or search that is opened is pushed onto BookSession, so Back
 * replays earlier views before the two-press exit. Preferences under "khosach" keep the last list
 * or book, the catalog update info and an optional server override for download addresses.
 */
package com.talvaro.khosach;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import books.reader.core.BookImporter;
import books.reader.core.BookSession;
import books.reader.core.Book;
import books.reader.core.BookCatalog;
import books.reader.core.BookListAdapter;
import books.reader.core.ChapterAdapter;
import books.reader.core.DownloadQueue;
import books.reader.core.FileUtils;
import books.reader.core.MyBookList;
import books.reader.core.PendingAction;
import books.reader.core.StorageUtils;
import books.reader.core.TtsPlayer;
import books.reader.core.result.ActivityResultHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

    // ─── Static state shared across instances ────────────────────────────────
    public static int mode = 0;
    /**
     * Set first thing in onCreate and used by every static helper (toasts, preferences, adapters),
     * so none of those may run before onCreate.
     */
    public static Context appContext;
    /**
     * Built in onCreate from the engine, language, rate, pitch and volume that TtsSettingsActivity
     * has loaded, and shut down in onDestroy.
     */
    public static TtsPlayer ttsPlayer;
    /**
     * 0 searches by author and 1 by title, as set from the search dialog's radio buttons.
     */
    public static int searchType;
    public static String searchText;
    /**
     * Set to null when phone-state permission is refused, which tells onDestroy there is nothing
     * to unregister.
     */
    public static CallStateListener phoneStateListener;

    /**
     * allBooks is the whole catalog, replaced as a whole by BookCatalog.loadAll; shownBooks is the
     * subset backing the book list adapter, so a list position indexes shownBooks.
     */
    public static ArrayList<Book> allBooks = new ArrayList<Book>();
    public static ArrayList<Book> shownBooks = new ArrayList<Book>();
    /**
     * Filled as a side effect of BookCatalog.loadAll and read when the genre and author context
     * menus are built.
     */
    public static ArrayList<String> genreNames = new ArrayList<String>();
    public static ArrayList<String> authorNames = new ArrayList<String>();

    /**
     * The open book, or the last one tapped in a list; the playback and chapter methods
     * dereference it.
     */
    public static Book currentBook = null;
    public static String currentListName = "";
    public static String currentBookId = "";
    /**
     * Starts at 1 but is overwritten by loadPreferences, which picks 2 whenever an author name was
     * saved.
     */
    public static int listType = 1;

    /**
     * The first two lines of the last info.txt that was announced, compared with a fresh download
     * to decide whether to report a catalog update.
     */
    public static String updateDate;
    public static String updateCount;

    // ─── Widgets ─────────────────────────────────────────────────────────────
    public ImageButton genresButton, authorsButton, myListButton, addRemoveButton;
    public ImageButton deleteBookButton;
    public ImageButton searchButton, clockButton;
    public ImageButton prevChapterButton, backButton, doubleBackButton;
    public static ImageButton playButton;
    public ImageButton forwardButton, doubleForwardButton, nextChapterButton;
    /**
     * Shows the percentage or done text inside progressLayout; written only by showLoadingState.
     */
    public static TextView loadingText;
    public static LinearLayout progressLayout;
    /**
     * Chapter adapter of the open book; reloadContent refreshes it, so it must not be called
     * before a book has been opened.
     */
    public static ChapterAdapter contentAdapter;
    public static ListView contentList;
    public ArrayAdapter adapter;

    /**
     * True for three seconds after a Back press that did not exit; a second press inside that
     * window finishes the activity.
     */
    public boolean exitPending = false;

    // ─── Sleep timer ─────────────────────────────────────────────────────────
    public long timeRemain = 0;
    /**
     * Main-thread handler that carries only the sleep timer ticks; onDestroy removes them.
     */
    public final Handler handler = new Handler();
    /**
     * Ticks once a minute. With 15 minutes (900000 ms) the first tick shows 15 and leaves 840000;
     * the tick at minute 14 shows 1 and leaves 0; the tick at minute 15 sees 0 and finishes the
     * activity.
     */
    public Runnable sleepTimerTick = new Runnable() {
        @Override
        public void run() {
            if (timeRemain > 0) {
                handler.postDelayed(this, 60000);
                clockButton.setContentDescription("Hẹn giờ tắt: Còn " + (timeRemain / 60000) + " phút");
            } else {
                finish();
            }
            timeRemain -= 60000;
        }
    };

    // ─── MP3 player ──────────────────────────────────────────────────────────
    public Boolean loading = false;
    /**
     * Null until startTrack builds one, and set back to null by releasePlayer, which is why every
     * player method checks it first.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Millisecond offset saved by pausePlayer and by the seek methods. A value above 0 makes the
     * play button resume at that offset instead of starting the track again.
     */
    public int playPosition = 0;
    /**
     * Track length in ms taken in onPrepared; the seek methods size their steps from it.
     */
    public int duration = 0;
    public Handler playHandler = new Handler();

    // ─── ActivityResultHandler ──────────────────────────────────────────
    public ActivityResultHandler activityResultHandler;
    /**
     * Saves the player's position into the book every 30 s while it plays. It reposts itself even
     * when paused, so it runs until pausePlayer, an error, completion or releasePlayer removes it.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                currentBook.savePosition(mediaPlayer.getCurrentPosition());
            }
            playHandler.postDelayed(this, 30000);
        }
    };

    // ════════════════════════════════════════════════════════════════════
    //  LIFECYCLE
    // ════════════════════════════════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before anything that reaches a static helper, because those read appContext.
        appContext = getApplicationContext();
        phoneStateListener = new CallStateListener();
        setContentView(R.layout.activity_main);
        // Widgets must be bound before listeners are attached and before loadPreferences or
        // loadBooks touch the list and progress views.
        bindWidgets();
        bindButtonListeners();
        // Settings are loaded before the TtsPlayer is built, because its constructor takes the
        // loaded engine, rate, pitch and volume.
        TtsSettingsActivity.loadSettings();
        ttsPlayer = new TtsPlayer(this, appContext,
                TtsSettingsActivity.ttsEngine,
                TtsSettingsActivity.ttsLanguage,
                TtsSettingsActivity.ttsRate,
                TtsSettingsActivity.ttsPitch,
                TtsSettingsActivity.ttsVolume);
        if (TtsSettingsActivity.keepScreenOn == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Restores mode, list type, list name and book id, which loadBooks' completion uses to
        // choose between reopening a list and reopening a book.
        loadPreferences();

        // From Android M, permissions are granted at run time, so loading waits for
        // requestPermissionsAndLoad or onRequestPermissionsResult. Below M they are granted at
        // install, so the call listener and catalog load start here directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionsAndLoad();
        } else {
            if (!StorageUtils.createDirs())
                showToast("Không tạo được thư mục dữ liệu. Hãy kiểm tra lại!");
            TelephonyManager telephony =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            loadBooks();
        }

        MyBookList.books = MyBookList.load(this);
        ((MyApplication) getApplication()).startStatus();
        startService(new Intent(getBaseContext(), clsFinishService.class));
        ((MyApplication) getApplication()).mainActivity = this;
        disablePermanentMenuKey();
        // Restores the saved download queue. loadBooks' onPostExecute runs on this main thread
        // only after onCreate returns, so the restored queue is already in place when it checks
        // for pending downloads.
        DownloadQueue.restore(this);
    }

    @Override
    public void onDestroy() {
        // Null here means phone-state permission was refused and the listener was never
        // registered.
        if (phoneStateListener != null) {
            TelephonyManager tm =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        this.stopService(new Intent(MainActivity.this, clsFinishService.class));
        handler.removeCallbacks(sleepTimerTick);
        // State 1 is the TTS player speaking, as the play button's switch treats it; only then is
        // stop needed before shutdown.
        if (ttsPlayer.getState() == 1) ttsPlayer.stop();
        ttsPlayer.shutdown();
        releasePlayer();
        ((MyApplication) getApplication()).stopStatus();
        ((MyApplication) getApplication()).mainActivity = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to activityResultHandler without any filtering here.
        activityResultHandler.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Every Back press pauses playback first, whether it then goes back, warns or exits.
        pausePlayback();
        // A restored earlier view (list, book or search) uses up the press; the exit logic runs
        // only when the BookSession stack has nothing to restore.
        if (!handlePendingAction()) {
            if (exitPending) {
                super.onBackPressed();
            } else {
                exitPending = true;
                // Clears the exit flag after 3000 ms, so two presses must fall inside that window.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3000);
                // While a book download runs, the warning says so, because exiting would stop the
                // download.
                if (!loading) {
                    showToast("Bấm Back lần nữa để thoát!");
                } else {
                    showToast("Đang tải sách! Đừng thoát! Nếu vẫn muốn thoát, bấm Back lần nữa!");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                exitPending = false;
                pausePlayback();
                startActivity(new Intent(this, TtsSettingsActivity.class));
                return true;
            case R.id.menu_download:
                // Downloads and unzips the catalog again, then reloads it and reopens the current
                // list or book.
                new CatalogDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.menu_check:
                // true marks a check asked for by the user, so the update info is shown even when
                // it has not changed.
                checkUpdateInfo(true);
                return true;
            case R.id.menu_exit:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The view that opened the menu decides listType, which onContextItemSelected reads later
        // to know whether an item is a genre or an author; each item's title is the name itself.
        if (v.equals(genresButton)) {
            listType = 1;
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderTitle("Chọn thể loại sách");
            for (int i = 0; i < genreNames.size(); i++)
                menu.add(genreNames.get(i));
        } else if (v.equals(authorsButton)) {
            listType = 2;
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderTitle("Chọn tác giả");
            for (int i = 0; i < authorNames.size(); i++)
                menu.add(authorNames.get(i));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        stopPlayback();
        // The item title is the genre or author name; genres go through openGenre and authors
        // straight to openList.
        if (listType == 2) openList(2, item.toString());
        else openGenre(item.toString());
        return true;
    }

    @Override
    public void onInit(int status) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // grantResults follow the order of the request array in requestPermissionsAndLoad:
            // index 0 is phone state and index 1 is external storage.
            case 1546: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephony =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                } else {
                    // Clearing the listener makes onDestroy skip unregistering it.
                    phoneStateListener = null;
                    showToast("Kho Sách sẽ không tự dừng khi có cuộc gọi đến nếu không được cấp quyền đọc trạng thái cuộc gọi!");
                }
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // The catalog is loaded only when storage was granted and the data directories
                    // could be created; otherwise the list stays empty.
                    if (!StorageUtils.createDirs())
                        showToast("Không tạo được thư mục dữ liệu. Hãy kiểm tra lại!");
                    else
                        loadBooks();
                } else {
                    showToast("Kho Sách không làm việc được nếu không có quyền truy cập EXTERNAL STORAGE!");
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  BUTTON / WIDGET BINDING
    // ════════════════════════════════════════════════════════════════════

    private void bindWidgets() {
        genresButton = findViewById(R.id.bookGenres);
        // Registering these two buttons lets their click handlers call showContextMenu, which
        // opens the genre or author menu built in onCreateContextMenu.
        registerForContextMenu(genresButton);

        authorsButton = findViewById(R.id.bookAuthors);
        registerForContextMenu(authorsButton);

        searchButton = findViewById(R.id.searchBook);
        clockButton = findViewById(R.id.clock);
        myListButton = findViewById(R.id.bookMyList);
        addRemoveButton = findViewById(R.id.addRemoveMyList);
        deleteBookButton = findViewById(R.id.deleteBook);

        prevChapterButton = findViewById(R.id.prev_chapter);
        backButton = findViewById(R.id.back);
        doubleBackButton = findViewById(R.id.double_back);
        playButton = findViewById(R.id.play);
        forwardButton = findViewById(R.id.forward);
        doubleForwardButton = findViewById(R.id.double_forward);
        nextChapterButton = findViewById(R.id.next_chapter);

        loadingText = findViewById(R.id.percents);
        progressLayout = findViewById(R.id.progress);

        contentList = findViewById(R.id.contentlist);
        // Click, long click and keyboard selection all go to selectBook, which opens or queues a
        // book in mode 0 and plays a chapter from its start in mode 1.
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                selectBook(pos);
            }
        });
        contentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                selectBook(pos);
                return true;
            }
        });
        contentList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                selectBook(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void bindButtonListeners() {

        // ── Thể loại / Tác giả ────────────────────────────────────────────
        genresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });
        authorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });

        // ── Sách của tôi ─────────────────────────────────────────────────
        myListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList(1, "Sách của tôi");
            }
        });

        // ── Thêm/bớt sách ────────────────────────────────────────────────
        addRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 means data is loading, 1 a book is open and 0 a book list is showing; the
                // same three-way check guards most buttons below.
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 1) {
                    // When adding reports false, removal is tried next, so one button toggles the
                    // book in and out of the user's list.
                    if (MyBookList.add(MainActivity.this, currentBook))
                        showToast("Sách đã được thêm vào danh sách.");
                    else if (MyBookList.remove(MainActivity.this, currentBook))
                        showToast("Sách đã được bỏ khỏi danh sách.");
                    else
                        showToast("Chẳng hiểu có lỗi gì!");
                } else {
                    showToast("Không thực hiện vì đang không mở sách.");
                }
            }
        });

        // ── Xóa sách tải cục bộ ──────────────────────────────────────────
        deleteBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 1) {
                    // After the local copy is deleted, status 1 marks the book as not downloaded,
                    // so tapping it again queues a download; the current list is then reopened.
                    Book.delete(currentBook);
                    setBookStatus(currentBook.id, 1);
                    openList(getListType(), currentListName);
                } else {
                    showToast("Không thực hiện vì đang không mở sách.");
                }
            }
        });

        // ── Chương trước ─────────────────────────────────────────────────
        prevChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 0) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else {
                    stopPlayback();
                    moveToPrevChapter();
                }
            }
        });

        // ── Lùi xa ───────────────────────────────────────────────────────
        doubleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 0) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else {
                    if (currentBook == null) return;
                    // TTS books move by the player's long skip, and MP3 books by a tenth of the
                    // track length through seekBackward.
                    switch (currentBook.format) {
                        case 1:
                            getTtsPlayer().skipBackLong();
                            break;
                        case 2:
                            seekBackward();
                            break;
                    }
                }
            }
        });

        // ── Lùi gần ──────────────────────────────────────────────────────
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 0) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else {
                    if (currentBook == null) return;
                    // The short step: the TTS player's own skip, or a hundredth of the MP3 track
                    // through seekBackwardFine.
                    switch (currentBook.format) {
                        case 1:
                            getTtsPlayer().skipBack();
                            break;
                        case 2:
                            seekBackwardFine();
                            break;
                    }
                }
            }
        });

        // ── Phát / Tạm dừng ──────────────────────────────────────────────
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 0) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else if (currentBook == null) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else {
                    // For TTS, state 0 (stopped) restarts the chapter from its saved progress, 1
                    // (speaking) pauses and 2 (paused) resumes. For MP3, a playing track pauses, a
                    // saved offset resumes, and otherwise the current chapter's file starts at the
                    // book's saved position.
                    switch (currentBook.format) {
                        case 1:
                            switch (getTtsPlayer().getState()) {
                                case 0:
                                    restartChapter();
                                    break;
                                case 1:
                                    pausePlayback();
                                    break;
                                case 2:
                                    resumePlayback();
                                    break;
                            }
                            break;
                        case 2:
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    pausePlayer();
                                } else if (playPosition > 0) {
                                    resumePlayer();
                                } else {
                                    startTrack(currentBook.audioFiles.get(currentBook.currentChapter),
                                            currentBook.position);
                                }
                            } else {
                                startTrack(currentBook.audioFiles.get(currentBook.currentChapter),
                                        currentBook.position);
                            }
                            break;
                    }
                }
            }
        });

        // ── Tới gần ──────────────────────────────────────────────────────
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 0) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else {
                    if (currentBook == null) return;
                    switch (currentBook.format) {
                        case 1:
                            getTtsPlayer().skipForward();
                            break;
                        case 2:
                            seekForwardFine();
                            break;
                    }
                }
            }
        });

        // ── Tới xa ───────────────────────────────────────────────────────
        doubleForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 0) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else {
                    if (currentBook == null) return;
                    switch (currentBook.format) {
                        case 1:
                            getTtsPlayer().skipForwardLong();
                            break;
                        case 2:
                            seekForward();
                            break;
                    }
                }
            }
        });

        // ── Chương tiếp ──────────────────────────────────────────────────
        nextChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else if (getMode() == 0) {
                    showToast("Không thực hiện vì chưa mở sách.");
                } else {
                    stopPlayback();
                    moveToNextChapter();
                }
            }
        });

        // ── Tìm kiếm ─────────────────────────────────────────────────────
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the search dialog opens, whatever the mode.
                if (getTtsPlayer() != null) stopPlayback();
                if (getMode() == 2) {
                    showToast("Không thực hiện vì đang tải dữ liệu.");
                } else {
                    showSearchDialog();
                }
            }
        });

        // ── Hẹn giờ tắt ──────────────────────────────────────────────────
        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the timer is set or cancelled.
                if (getTtsPlayer() != null) stopPlayback();
                toggleSleepTimer();
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════
    //  BOOK & CATALOG
    // ════════════════════════════════════════════════════════════════════

    public final void loadBooks() {
        // The update-info download runs at the same time as the catalog load and reports on its
        // own.
        checkUpdateInfo(false);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a worker thread; loadAll also fills genreNames and authorNames through
                // the lists passed in.
                allBooks = BookCatalog.loadAll(appContext, genreNames, authorNames);
                return null;
            }

            @Override
            protected void onPreExecute() {
                // -1 hides the list and shows the progress panel with an empty label until
                // onPostExecute reopens a view.
                showLoadingState(-1);
            }

            @Override
            protected void onPostExecute(Void result) {
                // Downloads restored in onCreate resume only once the catalog is loaded, so their
                // status updates find the books in allBooks.
                if (DownloadQueue.pending.size() > 0)
                    new BookDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Mode 0 from preferences reopens the saved list; any other mode tries the saved
                // book id, which falls back to the list when the book is missing.
                if (getMode() == 0)
                    openList(getListType(), currentListName);
                else
                    openBookById(currentBookId);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void checkUpdateInfo(boolean fromCheckMenu) {
        // AsyncTask parameters here are strings, so the flag is passed as "true" or "false" and
        // parsed back in doInBackground.
        new InfoDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Boolean.toString(fromCheckMenu));
    }

    /**
     * Drains DownloadQueue one book at a time on a worker thread. Each book is marked 2
     * (downloading), copied to khosach/books on external storage, imported, then marked 0 (ready),
     * or 1 (not downloaded) if any step throws.
     */
    public class BookDownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String bookId = "";
            while (true) {
                try {
                    bookId = DownloadQueue.peek();
                    // An empty id from peek means the queue is empty and the worker ends.
                    if (bookId.equals(""))
                        break;
                    setBookStatus(bookId, 2);
                    URL url;
                    String bookName;
                    // Ids ending in .epub are fetched under their own name from one base address;
                    // any other id is fetched as id plus ".zip" from a second base. serverUrl may
                    // replace either host.
                    if (bookId.endsWith(".epub")) {
                        url = new URL(serverUrl("https://storage.googleapis.com/books-bucket/library/" + bookId));
                        bookName = bookId;
                    } else {
                        bookName = bookId + ".zip";
                        url = new URL(serverUrl("https://files.example/library/zip/" + bookName));
                    }
                    System.out.println("url: " + url);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // mkdirs ensures the books directory exists before the FileOutputStream opens
                    // a file inside it.
                    File mediaStorageDir = new File(Environment
                            .getExternalStorageDirectory().toString() + "/khosach/books/");
                    mediaStorageDir.mkdirs();
                    File zipFile = new File(Environment
                            .getExternalStorageDirectory().toString() + "/khosach/books/" + bookName);
                    // Copies in 1024-byte chunks; try-with-resources closes both streams before
                    // the importer reads the file.
                    try (InputStream input = new BufferedInputStream(connection.getInputStream(), 1024);
                         OutputStream output = new FileOutputStream(zipFile)) {
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                    if (bookId.endsWith(".epub")) {
                        BookImporter.importEpub(bookId);
                    } else {
                        BookImporter.importZip(bookId);
                    }
                    // setBookStatus posts to the main thread, so the lists are not changed from
                    // this worker thread.
                    setBookStatus(bookId, 0);
                    // publishProgress sends the message to onProgressUpdate, which shows the toast
                    // on the main thread.
                    publishProgress("Tải sách thành công");
                } catch (Exception exception) {
                    exception.printStackTrace();
                    setBookStatus(bookId, 1);
                    publishProgress("Tải sách thất bại");
                } finally {
                    // Each book is removed from the queue after one attempt, success or failure,
                    // so a failing book is not retried by this loop.
                    DownloadQueue.dequeue(MainActivity.this, bookId);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            showToast(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // loading tells selectBook a worker is already draining the queue, so new books are
            // only enqueued, and makes Back warn about leaving mid-download.
            loading = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            loading = false;
        }
    }

    public class CatalogDownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            int count;
            // The archive is written into the data directory and unzipped in place there.
            String path = StorageUtils.dataDir + "/catalog.zip";
            try {
                URL fileUrl = new URL(serverUrl("https://storage.googleapis.com/books-bucket/library/catalog.zip"));
                URLConnection connection = fileUrl.openConnection();
                connection.connect();
                // The total size from the connection is the divisor for the progress percentage.
                int lengthOfFile = connection.getContentLength();
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(path)) {
                    byte data[] = new byte[1024];
                    int total = 0;
                    int percentage = 0;
                    while ((count = input.read(data, 0, data.length)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        // A percentage is published only when its whole number changes. For a
                        // 200000-byte file, after 2048 bytes 2048*100/200000 = 1, so "1" is
                        // published once and again only when 2 is reached.
                        if (total * 100 / lengthOfFile != percentage) {
                            percentage = total * 100 / lengthOfFile;
                            publishProgress("" + percentage);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
            // The catalog is reloaded only after a successful unzip; an unzip failure reports
            // "false" and keeps the old catalog in allBooks.
            if (!FileUtils.unzip(StorageUtils.dataDir + "/",
                    StorageUtils.dataDir + "/catalog.zip"))
                return "false";
            allBooks = BookCatalog.loadAll(appContext, genreNames, authorNames);
            return "true";
        }

        protected void onProgressUpdate(String... progress) {
            // Values from 1 to 99 show as "n%", and 100 shows the done text.
            showLoadingState(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 0 hides the list and shows the empty progress panel before the first chunk arrives.
            showLoadingState(0);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.equalsIgnoreCase("true")) {
                showToast("Tải danh sách sách thành công.");
            } else {
                showToast("Tải danh sách sách thất bại!");
            }
            // After success or failure, the current view is rebuilt from allBooks.
            if (getMode() == 0)
                openList(getListType(), currentListName);
            else
                openBookById(currentBookId);
        }
    }

    /**
     * Downloads info.txt, whose first two lines are read as the catalog date and entry count, and
     * announces them when they differ from the stored pair or when the user asked through the
     * menu.
     */
    public class InfoDownloadTask extends AsyncTask<String, String, String> {
        public boolean fromCheckMenu = false;

        @Override
        protected String doInBackground(String... params) {
            int count;
            // params[0] is the string form of the flag passed by checkUpdateInfo.
            fromCheckMenu = params[0].equalsIgnoreCase("true");
            String path = StorageUtils.dataDir + "/info.txt";
            try {
                URL fileUrl = new URL(serverUrl("https://storage.googleapis.com/books-bucket/library/info.txt"));
                URLConnection connection = fileUrl.openConnection();
                connection.connect();
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(path)) {
                    byte data[] = new byte[1024];
                    while ((count = input.read(data, 0, data.length)) != -1) {
                        output.write(data, 0, count);
                    }
                }
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equalsIgnoreCase("true")) {
                // Refreshes the stored pair first, so the comparison uses what was last saved and
                // not stale static values.
                loadUpdateInfo();
                ArrayList<String> updateInfo = FileUtils.readLines(StorageUtils.dataDir + "/info.txt");
                // With a menu check and at least two lines, the first branch always runs, so the
                // else branch is reached only when the file has fewer than two lines. On first use
                // the stored pair is "" and "", so any non-empty date differs and is announced.
                if (updateInfo.size() >= 2 &&
                        (!updateInfo.get(0).equals(updateDate)
                                || !updateInfo.get(1).equals(updateCount)
                                || fromCheckMenu)) {
                    updateDate = updateInfo.get(0);
                    updateCount = updateInfo.get(1);
                    saveUpdateInfo(updateDate, updateCount);
                    showToast("Danh sách sách cập nhật ngày " + updateDate + "\nCó " + updateCount + " đầu mục.");
                } else if (fromCheckMenu) {
                    showToast("Không tra được thông tin adnh sách sách");
                }
            }
        }
    }

    /**
     * Filters allBooks into shownBooks on a worker thread by genre or author and returns the count
     * as text for the toast.
     */
    public class ListLoadTask extends AsyncTask<String, Void, String> {
        ListLoadTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // currentListName is filtered as a genre or as an author according to listType.
            if (getListType() == 1)
                shownBooks = BookCatalog.byGenre(allBooks, currentListName);
            else if (getListType() == 2)
                shownBooks = BookCatalog.byAuthor(allBooks, currentListName);
            // Sorting happens here on the worker thread so that the adapter shows the list already
            // in order.
            Book.sort(shownBooks);
            return Integer.toString(shownBooks.size());
        }

        @Override
        protected void onPostExecute(String result) {
            // Back on the main thread: the new adapter is attached, mode 0 re-enables the buttons
            // and the progress panel is hidden.
            adapter = new BookListAdapter(appContext, shownBooks);
            getContentList().setAdapter(adapter);
            setMode(0);
            getContentList().setVisibility(View.VISIBLE);
            getProgressLayout().setVisibility(View.GONE);
            setTitle(currentListName);
            if (result.equals("FAIL"))
                showToast("Không mở được danh sách sách. Hãy chọn lại!");
            else
                showToast("Có " + result + " quyển sách.");
        }
    }

    public class SearchTask extends AsyncTask<String, Void, String> {
        SearchTask() {
        }

        @Override
        @SuppressWarnings("unchecked")
        protected String doInBackground(String... params) {
            // ArrayList.clone is a shallow copy, so filtering the copy in place leaves allBooks
            // whole while both lists share the same Book objects.
            shownBooks = (ArrayList<Book>) allBooks.clone();
            // Filters by the current search type (0 author, 1 title) and text.
            Book.filter(shownBooks, getSearchType(), getSearchText());
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            getContentList().setAdapter(null);
            adapter = new BookListAdapter(appContext, shownBooks);
            getContentList().setAdapter(adapter);
            getContentList().setVisibility(View.VISIBLE);
            getProgressLayout().setVisibility(View.GONE);
            // Mode 0 makes list taps select books again after mode 2 blocked them during the
            // search.
            setMode(0);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  CATALOG UI ACTIONS
    // ════════════════════════════════════════════════════════════════════

    public void openList(int type, String list) {
        // listType 1 lists by genre and 2 by author. currentListName holds the genre or author name
        // for either type.
        listType = type;
        // Each call pushes the list onto BookSession for Back and saves it as the list to reopen
        // on next start.
        showToast("Mở danh sách " + list);
        switch (listType) {
            case 1:
                BookSession.pushGenre(list);
                saveGenrePref(list);
                currentListName = list;
                // The user's own list is built on the main thread from the catalog entries that
                // MyBookList holds; every other genre name goes through ListLoadTask.
                if (!list.equals("Sách của tôi")) {
                    // Mode 2 blocks the buttons until ListLoadTask's onPostExecute sets mode 0.
                    setMode(2);
                    showLoadingState(-1);
                    shownBooks.clear();
                    new ListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    shownBooks.clear();
                    // Scans allBooks, so a saved book that is not in the loaded catalog does not
                    // appear.
                    for (int i = 0; i < allBooks.size(); i++) {
                        if (MyBookList.contains(allBooks.get(i))) {
                            shownBooks.add(allBooks.get(i));
                        }
                    }
                    Book.sort(shownBooks);
                    adapter = new BookListAdapter(appContext, shownBooks);
                    contentList.setAdapter(adapter);
                    setMode(0);
                    contentList.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    setTitle("Sách của tôi");
                }
                break;
            case 2:
                BookSession.pushAuthor(list);
                saveAuthorPref(list);
                currentListName = list;
                setMode(2);
                showLoadingState(-1);
                shownBooks.clear();
                new ListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    public final void openGenre(String list) {
        // Genre items from the context menu open through openList with type 1.
        openList(1, list);
        currentListName = list;
        saveGenrePref(list);
    }

    public final void openBook(Book b) {
        // Chapters and progress are loaded, and updateStatus recomputes status; only status 0
        // (ready locally) opens, and any other status returns to the current list.
        b.loadChapters();
        b.loadProgress();
        b.updateStatus();
        if (b.status != 0) {
            showToast("Sách " + b.title + " không sẵn sàng!");
            openList(listType, currentListName);
            return;
        }
        BookSession.pushBook(b.id);
        // Saves mode 1 and the book id, so the next start reopens this book through openBookById.
        storeBookState(b);
        showToast("Mở sách " + b.title);
        currentBook = b;
        int chapterPosition = b.currentChapter;
        // A saved chapter outside the chapter list falls back to 0; for example, chapter 12 in a
        // 10-chapter book selects chapter 0.
        if (chapterPosition >= b.chapters.size() || chapterPosition < 0) {
            chapterPosition = 0;
        }
        // From here the list shows chapters and mode 1 makes a tap play the chapter at that
        // position.
        contentAdapter = new ChapterAdapter(appContext, b.chapters);
        contentList.setAdapter(contentAdapter);
        contentList.setSelection(chapterPosition);
        contentList.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        mode = 1;
        setTitle(b.title);
    }

    /**
     * Linear search of the catalog by id; an unknown or empty id reopens the current list.
     */
    public final void openBookById(String bookId) {
        Book b = null;
        for (Book book : allBooks) {
            if (book.id.equals(bookId)) {
                b = book;
                break;
            }
        }
        if (b != null) openBook(b);
        else openList(listType, currentListName);
    }

    public final void selectBook(int position) {
        // Mode 0 treats the position as a book, mode 1 as a chapter, and mode 2 ignores it.
        switch (mode) {
            case 0:
                stopPlayback();
                currentBook = shownBooks.get(position);
                if (position >= shownBooks.size() || position < 0) position = 0;
                if (shownBooks.size() == 0) break;
                // Records the open time in epoch milliseconds on the book.
                shownBooks.get(position).setLastOpened(new Date().getTime());
                // Status 0 opens the book, 1 queues a download and 2 means it is already queued or
                // downloading.
                switch (shownBooks.get(position).status) {
                    case 0:
                        openBook(shownBooks.get(position));
                        break;
                    case 1:
                        showToast("Sách được thêm vào danh sách chờ tải!");
                        // Marking status 2 at once makes a second tap report that the book is
                        // already queued.
                        shownBooks.get(position).status = 2;
                        DownloadQueue.enqueue(this, shownBooks.get(position).id);
                        // Only one worker runs at a time; a running worker picks up the new id
                        // through its peek loop.
                        if (!loading)
                            new BookDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 2:
                        showToast("Sách đang tải hoặc đang chờ tải!");
                        break;
                }
                break;
            case 1:
                playChapter(position, true);
                break;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  CHAPTER NAVIGATION
    // ════════════════════════════════════════════════════════════════════

    public boolean moveToPrevChapter() {
        int chapterPosition = currentBook.currentChapter;
        // At chapter 0 it stays put and returns false.
        if (chapterPosition == 0) {
            showToast("Đang ở chương đầu.");
            return false;
        } else {
            chapterPosition--;
            // Moving the selection keeps the chapter list in step with what plays.
            contentList.setSelection(chapterPosition);
            playChapter(chapterPosition, true);
            return true;
        }
    }

    public boolean moveToNextChapter() {
        int chapterPosition = currentBook.currentChapter;
        // The last chapter is at index size - 1; there the call returns false without moving.
        if (chapterPosition == currentBook.chapters.size() - 1) {
            showToast("Đang ở chương cuối.");
            return false;
        } else {
            chapterPosition++;
            contentList.setSelection(chapterPosition);
            playChapter(chapterPosition, true);
            return true;
        }
    }

    public final void playChapter(int position, boolean fromStart) {
        // Stops the old chapter first and then records the new index, so saved progress and the
        // chapter list refer to the chapter that plays.
        stopPlayback();
        currentBook.currentChapter = position;
        switch (currentBook.format) {
            case 1:
                String text = currentBook.getChapterText(position);
                // Unless the data is ready (see isDataReady), TTS text is cut to its first 1000
                // characters.
                if (!isDataReady() && text.length() > 1000)
                    text = text.substring(0, 1000);
                setTitle(currentBook.title + " - " + currentBook.chapters.get(position));
                ttsPlayer.setText(text);
                // fromStart true starts the chapter from its beginning: TTS play() on freshly set
                // text, or MP3 at position 0. false resumes from the book's saved position.
                if (fromStart)
                    resumeTtsPlayback();
                else
                    ttsPlayer.playFrom(currentBook.position);
                break;
            case 2:
                // Errors from the MP3 branch, such as a chapter index with no matching audio file,
                // are caught and shown as a toast.
                try {
                    if (fromStart)
                        startTrack(currentBook.audioFiles.get(position), 0);
                    else
                        startTrack(currentBook.audioFiles.get(position), currentBook.position);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    showToast("Lỗi mở tệp MP3!");
                }
                break;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  TTS PLAYBACK CONTROL
    // ════════════════════════════════════════════════════════════════════

    public boolean playNextChapter() {
        // Moves TTS on to the next chapter without touching the list or title; it returns false at
        // the last chapter and leaves playback as it was.
        int position = currentBook.currentChapter;
        if (position == currentBook.chapters.size() - 1) {
            return false;
        }
        position++;
        ttsPlayer.stop();
        currentBook.currentChapter = position;
        String text = currentBook.getChapterText(position);
        // The same 1000-character limit as in playChapter applies when the data is not ready.
        if (!isDataReady() && text.length() > 1000)
            text = text.substring(0, 1000);
        ttsPlayer.setText(text);
        ttsPlayer.play();
        return true;
    }

    public void restartChapter() {
        // Reloads saved progress so that play resumes where the book last stopped and not at the
        // chapter's start.
        currentBook.loadProgress();
        String text = currentBook.getChapterText(currentBook.currentChapter);
        if (!isDataReady() && text.length() > 1000)
            text = text.substring(0, 1000);
        ttsPlayer.setText(text);
        ttsPlayer.playFrom(currentBook.position);
        ((MyApplication) getApplication()).setStatus(currentBook.title);
    }

    public final void resumeTtsPlayback() {
        ((MyApplication) getApplication()).setStatus(currentBook.title);
        // TTS play on the text already set; MP3 books are ignored here.
        if (currentBook == null) return;
        if (currentBook.format == 1)
            ttsPlayer.play();
    }

    /**
     * Resumes whichever player matches the book's format and sets the app's status to the book
     * title.
     */
    public final void resumePlayback() {
        ((MyApplication) getApplication()).setStatus(currentBook.title);
        if (currentBook == null) return;
        switch (currentBook.format) {
            case 1:
                ttsPlayer.resume();
                break;
            case 2:
                resumePlayer();
                break;
        }
    }

    /**
     * The status text changes even when no book is open; players are touched only when one is.
     */
    public final void pausePlayback() {
        ((MyApplication) getApplication()).setStatus(" Đang tạm dừng.");
        if (currentBook == null) return;
        switch (currentBook.format) {
            case 1:
                ttsPlayer.pause();
                break;
            case 2:
                pausePlayer();
                break;
        }
    }

    public final void stopPlayback() {
        ((MyApplication) getApplication()).setStatus(" Đang dừng.");
        if (currentBook == null) return;
        // MediaPlayer.stop throws IllegalStateException in some states, so errors are caught and
        // logged to keep the callers going.
        try {
            switch (currentBook.format) {
                case 1:
                    ttsPlayer.stop();
                    break;
                case 2:
                    if (mediaPlayer != null) mediaPlayer.stop();
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  MP3 PLAYER
    // ════════════════════════════════════════════════════════════════════

    public final void startTrack(String filename, final int startPosition) {
        // Any earlier player is released first, so there is only ever one MediaPlayer and its
        // updater.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            // A failure to set the source or speed shows a toast and returns before prepareAsync,
            // leaving the new unprepared player in place.
            mediaPlayer.setDataSource(filename);
            //from marshmallow on, we can set speed
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // 0=0.5x, 1=1x, 2=1.5x, 3=2x, 4=3x, 5=4x
                switch(TtsSettingsActivity.playSpeed){
                    // Speed index from the settings; any value outside 0 to 5 falls to the default
                    // case, which plays at 1.0x.
                    case 0:
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(0.5f));
                        break;
                    default:
                    case 1:
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.0f));
                        break;
                    case 2:
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.5f));
                        break;
                    case 3:
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(2.0f));
                        break;
                    case 4:
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(3.0f));
                        break;
                    case 5:
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(4.0f));
                        break;
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            showToast("Có lỗi khi tải chương " + (currentBook.currentChapter + 1));
            return;
        }
        showToast("Tải chương " + (currentBook.currentChapter + 1));
        // The progress panel stays up while the track prepares; it is hidden in onPrepared for a
        // start at 0, or after the seek completes for a start further in.
        showLoadingState(-1);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A fresh track has no paused offset, so the play button will not take the resume
                // path until the track is paused.
                playPosition = 0;
                duration = mp.getDuration();
                mp.start();
                if (startPosition > 0)
                    mp.seekTo(startPosition);
                else {
                    getContentList().setVisibility(View.VISIBLE);
                    getProgressLayout().setVisibility(View.GONE);
                }
                // Starts the 30-second position saver at once.
                playHandler.postDelayed(progressUpdater, 0);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                getContentList().setVisibility(View.VISIBLE);
                getProgressLayout().setVisibility(View.GONE);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showToast("Có lỗi khi phát chương " + (currentBook.currentChapter + 1));
                playPosition = 0;
                playHandler.removeCallbacks(progressUpdater);
                // Returning false tells MediaPlayer the error was not handled, so it then calls
                // OnCompletionListener, which moves on to the next chapter.
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPosition = 0;
                playHandler.removeCallbacks(progressUpdater);
                // Moves to the next chapter. With 5 chapters, finishing index 4 makes it 5, equal
                // to the size, so the book resets to chapter 0 at position 0 and stops; otherwise
                // the next file starts at 0.
                currentBook.currentChapter++;
                if (currentBook.currentChapter == currentBook.chapters.size()) {
                    showToast("Hết " + currentBook.title);
                    currentBook.currentChapter = 0;
                    currentBook.position = 0;
                } else {
                    startTrack(currentBook.audioFiles.get(currentBook.currentChapter), 0);
                }
            }
        });
        // Returns at once; onPrepared then starts playback on the main thread.
        mediaPlayer.prepareAsync();
    }

    public final void pausePlayer() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            // The offset is saved before pausing, so resumePlayer can seek back to it.
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            playHandler.removeCallbacks(progressUpdater);
        }
    }

    public final void resumePlayer() {
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) {
            playHandler.postDelayed(progressUpdater, 0);
            // Seeks to the saved offset before start, which also restores the offset after a seek.
            mediaPlayer.seekTo(playPosition);
            mediaPlayer.start();
        }
    }

    public final void seekForward() {
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) return;
        // Step is a tenth of the track. With a 600000 ms track, 300000 goes to 360000; 560000 is
        // not below 540000, so it goes to 560000 + 40000 / 2 = 580000, half the remaining
        // distance, and never reaches the end.
        int step = duration / 10;
        playPosition = mediaPlayer.getCurrentPosition();
        if (playPosition < duration - step) playPosition += step;
        else playPosition = playPosition + (duration - playPosition) / 2;
        mediaPlayer.seekTo(playPosition);
    }

    public final void seekBackward() {
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) return;
        int step = duration / 10;
        playPosition = mediaPlayer.getCurrentPosition();
        // With a 60000 ms step, 50000 is not above it and goes to 0.
        if (playPosition > step) playPosition -= step;
        else playPosition = 0;
        mediaPlayer.seekTo(playPosition);
    }

    public final void seekForwardFine() {
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) return;
        // The same rule with a hundredth of the track, so 6000 ms for a 600000 ms track.
        int step = duration / 100;
        playPosition = mediaPlayer.getCurrentPosition();
        if (playPosition < duration - step) playPosition += step;
        else playPosition = playPosition + (duration - playPosition) / 2;
        mediaPlayer.seekTo(playPosition);
    }

    public final void seekBackwardFine() {
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) return;
        int step = duration / 100;
        playPosition = mediaPlayer.getCurrentPosition();
        // The same rule as seekBackward with the hundredth step.
        if (playPosition > step) playPosition -= step;
        else playPosition = 0;
        mediaPlayer.seekTo(playPosition);
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                playHandler.removeCallbacks(progressUpdater);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // Null is set in finally, so a failed release still leaves the rest of the code
                // seeing no player.
                mediaPlayer = null;
            }
        }
    }

    public void jumpToPage(int locator) {
        // Stores the given locator as the book's saved position.
        currentBook.savePosition(locator);
    }

    // ════════════════════════════════════════════════════════════════════
    //  LOADING STATE
    // ════════════════════════════════════════════════════════════════════

    public static void showLoadingState(int progress) {
        // -1 and 0 both swap the list for the empty progress panel; 1 to 99 show a percentage and
        // 100 or more show the done text. It is static, so background tasks can call it from their
        // main-thread callbacks.
        if (progress == -1) {
            contentList.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            showToast("Tải dữ liệu...");
            loadingText.setText("");
        } else if (progress == 0) {
            contentList.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            showToast("Tải dữ liệu...");
            loadingText.setText("");
        } else if (progress < 100) {
            loadingText.setText(progress + "%");
        } else {
            loadingText.setText("Đã tải xong!");
        }
    }

    public static void showReplacedToast(int resource, String oldSubString, String newSubString) {
        // Shows a string resource with one substring replaced, for example a placeholder swapped
        // for a name.
        String oldString = appContext.getResources().getString(resource);
        if (oldString != null) {
            String newString = oldString.replace(oldSubString, newSubString);
            Toast.makeText(appContext, newString, Toast.LENGTH_SHORT).show();
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  SLEEP TIMER
    // ════════════════════════════════════════════════════════════════════

    public void toggleSleepTimer() {
        // A running timer is cancelled and its content description reset; otherwise the dialog
        // asks for a duration.
        if (timeRemain > 0) {
            handler.removeCallbacks(sleepTimerTick);
            showToast("Đã dừng hẹn giờ tắt");
            timeRemain = 0;
            clockButton.setContentDescription("Hẹn giờ tắt");
        } else {
            final Dialog timeDialog = new Dialog(this);
            timeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            timeDialog.setCancelable(false);
            timeDialog.setContentView(R.layout.set_clock);
            final Spinner timerValue = timeDialog.findViewById(R.id.timer_value);
            Button btnSet = timeDialog.findViewById(R.id.btnSet);
            btnSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = timerValue.getSelectedItemPosition();
                    timeDialog.dismiss();
                    // Spinner positions 0 to 4 map to 15, 30, 60, 90 and 120 minutes in
                    // milliseconds.
                    switch (position) {
                        case 0:
                            timeRemain = 900000;
                            break;
                        case 1:
                            timeRemain = 1800000;
                            break;
                        case 2:
                            timeRemain = 3600000;
                            break;
                        case 3:
                            timeRemain = 5400000;
                            break;
                        case 4:
                            timeRemain = 7200000;
                            break;
                    }
                    // Posting at once makes the first tick show the full minute count; later ticks
                    // follow every 60 s.
                    handler.post(sleepTimerTick);
                    showToast("Kho sách tự tắt sau " + timeRemain / 60000 + " phút");
                }
            });
            Button btnCancel = timeDialog.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeDialog.dismiss();
                }
            });
            timeDialog.show();
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  SEARCH DIALOG
    // ════════════════════════════════════════════════════════════════════

    public void showSearchDialog() {
        // Resets to an empty title search each time the dialog opens.
        searchText = "";
        searchType = 1;
        final Dialog searchDialog = new Dialog(this);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setCancelable(false);
        searchDialog.setContentView(R.layout.search);
        final EditText searchInput = searchDialog.findViewById(R.id.searchText);
        final RadioButton authorRadio = searchDialog.findViewById(R.id.btnAuthorName);
        final RadioButton titleRadio = searchDialog.findViewById(R.id.btnBookTitle);
        Button btnSearch = searchDialog.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
                setSearchText(searchInput.getText().toString().trim());
                // Empty or blank input closes the dialog with no search.
                if (getSearchText().equals(""))
                    return;
                // 0 = by author, 1 = by title
                if (authorRadio.isChecked())
                    setSearchType(0);
                else
                    setSearchType(1);
                runSearch(getSearchType(), getSearchText());
            }
        });
        Button btnCancel = searchDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });
        searchDialog.show();
    }

    public void runSearch(int type, String text) {
        searchType = type;
        searchText = text;
        // Pushes the search with its type and text, so Back can run it again through
        // handlePendingAction.
        BookSession.pushSearch(searchType, searchText);
        // Mode 2 blocks the buttons until SearchTask's onPostExecute sets mode 0.
        setMode(2);
        setTitle("Tìm kiếm");
        showLoadingState(-1);
        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ════════════════════════════════════════════════════════════════════
    //  STATE PERSISTENCE  (SharedPreferences)
    // ════════════════════════════════════════════════════════════════════

    public static void loadPreferences() {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
        mode = sharedPrefs.getInt("mode", 0);
        // A non-empty saved author wins and gives list type 2; otherwise the saved genre is used
        // with list type 1. The two save methods clear the other key, so at most one is non-empty
        // after a save.
        listType = 2;
        currentListName = sharedPrefs.getString("Author", "");
        if (currentListName.equals("")) {
            listType = 1;
            currentListName = sharedPrefs.getString("Genre", "tất cả");
        }
        currentBookId = sharedPrefs.getString("bookId", "");
        sharedPrefs.getString("bookTitle", "");
        sharedPrefs.getString("bookStats", "");
    }

    public static void saveAuthorPref(String text) {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Mode 0 makes the next start reopen this list and not a book; commit writes at once.
        editor.putInt("mode", 0);
        editor.putString("Genre", "");
        editor.putString("Author", text);
        editor.commit();
    }

    public static void saveGenrePref(String text) {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Same as saveAuthorPref with the roles of the two keys swapped.
        editor.putInt("mode", 0);
        editor.putString("Genre", text);
        editor.putString("Author", "");
        editor.commit();
    }

    public static void storeUpdateInfo(String date, String number) {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Keys "update" and "number" hold the announced date and count that loadUpdateInfo reads
        // back.
        editor.putString("update", date);
        editor.putString("number", number);
        editor.commit();
    }

    public static void loadUpdateInfo() {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
        // Both default to "", so the first downloaded info.txt with non-empty lines always counts
        // as changed.
        updateDate = sharedPrefs.getString("update", "");
        updateCount = sharedPrefs.getString("number", "");
    }

    public static void storeBookState(Book b) {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Mode 1 and the id make the next start reopen this book; the title is stored alongside.
        editor.putInt("mode", 1);
        editor.putString("bookId", b.id);
        editor.putString("bookTitle", b.title);
        editor.commit();
    }

    // ════════════════════════════════════════════════════════════════════
    //  BOOK STATUS HELPERS
    // ════════════════════════════════════════════════════════════════════

    public void setBookStatus(final String filename, final int status) {
        // Every matching entry in both lists is updated by id, on the main thread, which owns the
        // lists. A Book shared by both lists is simply set twice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status 0 is ready locally, 1 not downloaded, and 2 queued or downloading.
                for (int i = 0; i < allBooks.size(); i++) {
                    if (allBooks.get(i).id.equals(filename)) allBooks.get(i).status = status;
                }
                for (int i = 0; i < shownBooks.size(); i++) {
                    if (shownBooks.get(i).id.equals(filename)) shownBooks.get(i).status = status;
                }
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════
    //  GETTERS & SETTERS
    // ════════════════════════════════════════════════════════════════════

    public static int getSearchType() {
        return searchType;
    }

    public static String getSearchText() {
        return searchText;
    }

    public static String setSearchText(String text) {
        MainActivity.searchText = text;
        return text;
    }

    public static int setSearchType(int type) {
        MainActivity.searchType = type;
        return type;
    }

    public static int getMode() {
        return mode;
    }

    public static int setMode(int mode) {
        MainActivity.mode = mode;
        return mode;
    }

    public static TtsPlayer getTtsPlayer() {
        return ttsPlayer;
    }

    public static LinearLayout getProgressLayout() {
        return progressLayout;
    }

    public static ListView getContentList() {
        return contentList;
    }

    public static int getListType() {
        return listType;
    }

    public static void reloadContent() {
        // Refreshes the open book's chapter adapter; it needs a book to have been opened.
        contentAdapter.refresh();
    }

    public static void saveUpdateInfo(String date, String number) {
        storeUpdateInfo(date, number);
    }

    /**
     * The "server" preference, when set (for example http://127.0.0.1:8765), replaces the scheme
     * and host of a download address and keeps its path.
     */
    public static String serverUrl(String address) {
        String server = appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE).getString("server", "");
        if (server.equals("")) return address;
        return server + address.substring(address.indexOf('/', "https://".length()));
    }

    public static void showToast(String message) {
        // Uses the application context so static code can toast; worker threads reach it through
        // publishProgress.
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    public final void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets ViewConfiguration's private static field sHasPermanentMenuKey to false through
            // reflection, so the overflow menu shows on devices with a hardware menu key; any
            // failure is ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    public final boolean handlePendingAction() {
        // Pops the last recorded view and reopens it: type 0 a genre list, 1 a book by id, 2 a
        // search (value is the type number, text the query) and 3 an author list. It returns false
        // when the stack is empty or the entry is null or unknown, so Back moves on to its exit
        // logic.
        if (BookSession.isEmpty() == false) {
            PendingAction p = BookSession.pop();
            if (p != null) {
                switch (p.type) {
                    case 0:
                        openList(1, p.value);
                        return true;
                    case 1:
                        openBookById(p.value);
                        return true;
                    case 2:
                        runSearch(Integer.parseInt(p.value), p.text);
                        return true;
                    case 3:
                        openList(2, p.value);
                        return true;
                }
            }
        }
        return false;
    }

    public final boolean isDataReady() {
        // Both application flags must be true; when they are not, TTS chapters are cut to 1000
        // characters.
        return ((MyApplication) getApplication()).unlocked && ((MyApplication) getApplication()).verified;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void requestPermissionsAndLoad() {
        // With both permissions already held, it follows the same path as pre-M devices; otherwise
        // it asks for both, and loading continues in onRequestPermissionsResult under request code
        // 1546.
        boolean phoneGranted = checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (phoneGranted && storageGranted) {
            TelephonyManager telephony =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            if (!StorageUtils.createDirs())
                showToast("Không tạo được thư mục dữ liệu. Hãy kiểm tra lại!");
            else
                loadBooks();
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1546);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  INNER CLASSES
    // ════════════════════════════════════════════════════════════════════

    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Playback stops when a call rings and again when the line goes idle; the off-hook
            // state is not handled.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    stopPlayback();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    stopPlayback();
                    break;
            }
        }
    }
}
