/*
 * Drives the Obdelor activity under Robolectric against a local GameServer, checking login, saved
 * credentials, logout, the options menu, link handling, back navigation, rotation and
 * registration. Each test gets a fresh server holding one account and a cleared static login flag,
 * and the server is stopped afterwards. The helpers poll the main looper until a page URL or the
 * login form appears, or until a tap's progress dialog closes. Saved credentials sit in the app's
 * shared preferences, which tests seed or read directly.
 */
package com.obdelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import gameserver.GameServer;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ObdelorTest {
    /**
     * Every expected page address is built from this base, so it must match what the app loads.
     */
    private static final String URL = "http://m.rpg-host.example/";
    /**
     * The space makes the expected game address check that the login URL encodes it as %20.
     */
    private static final String PASSWORD = "s3cret word";

    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // The constructor binds a fixed address, so a server left running by an earlier test would
        // make this throw; stopServer prevents that.
        server = new GameServer();
        // The one account that saveLogin and logIn use; a test may change its password to make a
        // saved login fail.
        server.accounts.put("hero", PASSWORD);
        // The flag is static and the test sandbox is shared: each test starts logged out
        ReflectionHelpers.setStaticField(Obdelor.class, "logged_in", false);
    }

    @After
    public void stopServer() {
        // Stops with no delay so the next test's server can bind the same address.
        server.stop();
    }

    /**
     * Opens the same store the app writes, so tests can seed credentials or check whether they
     * were saved or removed.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ObdelorClient.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static Obdelor launch() {
        // setup() takes the activity through create, start and resume, but the login may still be
        // pending, so it is returned only after awaitLogin.
        return awaitLogin(Robolectric.buildActivity(Obdelor.class).setup().get());
    }

    /** Lets the login run off the main thread, then runs what it hands back to that thread */
    private static void await(BooleanSupplier done) {
        // Gives up after 500 rounds of about 10 ms, roughly five seconds, without failing; the
        // caller's assertions then show what was not reached.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
            // The pause comes first so that work finished meanwhile has been posted before idling
            // runs it and the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Obdelor awaitLogin(Obdelor activity) {
        // Either outcome ends the wait: a URL in the web view means the game page loaded, a login
        // button means the form is shown.
        await(() -> activity.webview.getUrl() != null || activity.findViewById(R.id.login) != null);
        return activity;
    }

    private static void saveLogin() {
        // commit() writes synchronously, so the activity built next reads these values.
        preferences().edit().putString("username", "hero").putString("password", PASSWORD).commit();
    }

    private static Obdelor launchWithSavedLogin() {
        saveLogin();
        return launch();
    }

    private static void logIn(Obdelor activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        // Kept before waiting, because a later dialog such as the failure alert would replace the
        // latest one.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing()); // The tap has returned and the login runs on
        await(() -> !progress.isShowing());
    }

    @Test
    public void launchWithoutSavedLoginOrServerShowsLoginForm() {
        // With nothing saved, the form must appear even when no server answers.
        server.stop();
        assertNotNull(launch().findViewById(R.id.login));
    }

    @Test
    public void loginWithHeldAccountSavesItAndOpensGame() {
        Obdelor activity = launch();
        logIn(activity, "hero", PASSWORD);

        // A successful login stores both fields under these keys, which launchWithSavedLogin
        // relies on.
        assertEquals("hero", preferences().getString("username", null));
        assertEquals(PASSWORD, preferences().getString("password", null));
        // The activity restarts itself: the next started intent resolves to Obdelor and the
        // current one finishes.
        assertEquals(Obdelor.class.getName(), activity.getPackageManager()
                .resolveActivity(shadowOf(activity).getNextStartedActivity(), 0).activityInfo.name);
        assertTrue(activity.isFinishing());
        // A second launch uses the saved login and loads the game page with the credentials in the
        // query, the space sent as %20.
        assertEquals(URL + "iphone.php?username=hero&password=s3cret%20word&secret=YOUR_SECRET",
                launch().webview.getUrl());
    }

    @Test
    public void wrongOrMissingLoginShowsLoginFailed() {
        Obdelor activity = launch();
        // Two cases: a wrong password, and an empty username with the right password; each must
        // raise the alert.
        for (String[] login : new String[][] {{"hero", "wrong"}, {"", PASSWORD}}) {
            logIn(activity, login[0], login[1]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Login Failed", shadowOf(dialog).getTitle());
            // Dismissing lets the next round's alert be checked as the latest one.
            dialog.dismiss();
        }
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedLoginOpensGameOnlyWhenServerAcceptsIt() {
        saveLogin();
        // Only create() runs here, unlike launch(), so a null URL shows the page is loaded after
        // creation returns.
        Obdelor game = Robolectric.buildActivity(Obdelor.class).create().get();
        assertNull(game.webview.getUrl()); // Started, and the login runs on
        awaitLogin(game);
        assertNull(game.findViewById(R.id.login));
        assertTrue(game.webview.getUrl().startsWith(URL + "iphone.php?username=hero&"));

        // The same saved login now fails on the server, so the next launch shows the form.
        server.accounts.put("hero", "changed");
        assertNotNull(launchWithSavedLogin().findViewById(R.id.login));
    }

    @Test
    public void logoutLinkClearsLoginAndBringsFormBack() {
        Obdelor game = launchWithSavedLogin();
        // Calls the web view client directly, as if the page had navigated to the logout link.
        shadowOf(game.webview).getWebViewClient().shouldOverrideUrlLoading(game.webview, URL + "login.php?act=logout");

        assertFalse(preferences().contains("username"));
        assertTrue(game.isFinishing());
        Intent restart = shadowOf(game).getNextStartedActivity();
        // The restart intent must lead to the form, since the saved login is gone.
        assertNotNull(awaitLogin(Robolectric.buildActivity(Obdelor.class, restart).setup().get()).findViewById(R.id.login));
    }

    @Test
    public void menuHoldsGamePagesAndLoadsTheChosenOne() {
        Obdelor game = launchWithSavedLogin();
        // The window keeps the built menu in its options panel state, reached here by reflection
        // because no public call returns it.
        game.openOptionsMenu();
        // The menu that the window made and shows
        Menu menu = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(game.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false)), "menu");
        // Six top-level items, the last holding a submenu of eleven.
        assertEquals("[Attack, Quests, Shop, Items, Bounties, More]", titles(menu));
        assertEquals("[Clans, Search for Treasure, Bank, Town, Players, Invite, Messages, News, Premium Access,"
                + " Royal Credits, Exit]", titles(menu.getItem(5).getSubMenu()));

        // Ids don't follow display order, so each chosen id is checked by the page it loads.
        menu.performIdentifierAction(0, 0); // Shop
        assertEquals(URL + "shops.php", game.webview.getUrl());
        menu.performIdentifierAction(7, 0); // Quests
        assertEquals(URL + "quests", game.webview.getUrl());
        assertFalse(game.isFinishing());
        // Exit finishes the activity instead of loading a page.
        menu.performIdentifierAction(5, 0); // Exit
        assertTrue(game.isFinishing());
    }

    private static String titles(Menu menu) {
        // Formats titles like a list's toString so a whole menu compares as one string; an empty
        // menu gives just "]".
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "[" : ", ").append(menu.getItem(i).getTitle());
        }
        return titles.append("]").toString();
    }

    @Test
    public void tappedLinkLoadsInAppWebView() {
        WebView webview = launchWithSavedLogin().webview;
        // Returning true means the app handled the load itself, by loading the link in the same
        // web view.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, URL + "town.php"));
        assertEquals(URL + "town.php", webview.getUrl());
    }

    @Test
    public void pageTitleBecomesWindowTitle() {
        Obdelor game = launchWithSavedLogin();
        // Delivers a title through the chrome client as a loaded page would.
        shadowOf(game.webview).getWebChromeClient().onReceivedTitle(game.webview, "Town Square");
        assertEquals("Town Square", game.getTitle());
    }

    @Test
    public void backGoesBackInWebViewThenLeaves() {
        Obdelor game = launchWithSavedLogin();
        // Two entries, so the first back has a page to return to and the second does not.
        shadowOf(game.webview).pushEntryToHistory(URL + "town.php");
        shadowOf(game.webview).pushEntryToHistory(URL + "bank.php");
        pressBack(game);
        assertEquals(URL + "town.php", game.webview.getUrl());
        assertFalse(game.isFinishing());

        pressBack(game);
        assertTrue(game.isFinishing());
    }

    private static void pressBack(Obdelor activity) {
        // Both down and up are sent because back handling may act on either event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void rotationLoadsShownPageAgain() {
        saveLogin();
        ActivityController<Obdelor> controller = Robolectric.buildActivity(Obdelor.class).setup();
        WebView webview = awaitLogin(controller.get()).webview;
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, URL + "bank.php");
        // recreate() destroys and rebuilds the activity as a configuration change does; the new
        // instance must show the last page, not the starting one.
        controller.recreate();
        assertEquals(URL + "bank.php", controller.get().webview.getUrl());
    }

    @Test
    public void registerButtonOpensRegistrationPage() {
        Obdelor activity = launch();
        activity.findViewById(R.id.register).performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();

        assertEquals(RegisterActivity.class.getName(),
                activity.getPackageManager().resolveActivity(register, 0).activityInfo.name);
        // Built from the intent the button started, so the test checks the page that intent
        // actually opens.
        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        assertEquals(URL + "register.php", ((WebView) page.findViewById(R.id.webview)).getUrl());
    }
}
