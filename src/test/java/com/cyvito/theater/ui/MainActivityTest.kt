/*
 * Drives MainActivity under Robolectric against the app's real project repository and checks the
 * story list from first launch, through the long-press menu, to the new-story button. Each test
 * builds the activity with setup() and then reads the repository directly to see what the screen
 * changed. The first launch seeds one demo story, and every test starts from that single entry.
 * Dialog steps go through Screens helpers, which click and then idle the main looper so posted
 * clicks run before the assertions.
 */
package com.cyvito.theater.ui

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import com.cyvito.theater.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter rather than a stored value, so each use reads App.instance.projects afresh instead
     * of holding whatever it was when the test object was made.
     */
    private val repo get() = App.instance.projects

    @Test
    fun firstRunCreatesTheDemoAndListsItAsACard() {
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() fails the test if the first launch seeded no story or more than one.
        val demo = repo.list().single()
        assertEquals("Demo: Spotkanie w lesie", demo.name)
        val p = repo.load(demo.id)
        assertEquals(listOf("bg_forest", "bg_house"), p.scenes.map { it.backgroundId })
        // Both scenes together must last exactly 12,800 ms.
        assertEquals(12_800L, p.totalDurationMs())
        // voice clips cut per speaker: Ala, Bob in the forest; Bob, Ala in the house
        assertEquals(listOf("ala", "bob"), p.scenes[0].clips.map { it.castId })
        assertEquals(listOf("bob", "ala"), p.scenes[1].clips.map { it.castId })
        // The demo's voice recording is a real file of more than 1,000,000 bytes.
        assertTrue(repo.audioDir(demo.id).resolve("demo_voice.wav").length() > 1_000_000)

        val root = Screens.layout(list)
        // The card's summary starts with the duration and the scene count, so 12,800 ms must be
        // shown as 0:12, not rounded up to 0:13.
        assertTrue(Screens.texts(root).any { it.startsWith("0:12 · scen: 2 · ") })
        // The list holds exactly one ImageView, for the single card, and it must already have a
        // drawable set.
        assertNotNull(Screens.all(root).filterIsInstance<ImageView>().single().drawable)

        // with no stories the list says so
        repo.delete(demo.id)
        // A fresh activity is built because the first one built its list before the delete; only a
        // new one reads the now-empty repository.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Screens.texts(again.window.decorView).contains("Nie ma jeszcze żadnej bajki. Naciśnij „➕ Nowa bajka”!"))
    }

    @Test
    fun storyMenuRenamesDuplicatesAndDeletesAfterConfirm() {
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val id = repo.list().single().id
        // The card is found by its current name from the repository, so the helper still finds it
        // after the rename.
        fun menu(item: Int) {
            // The long press goes to the title's parent view, the card, rather than to the
            // TextView itself.
            Screens.text(list.window.decorView, repo.load(id).name).let { (it.parent as android.view.View).performLongClick() }
            shadowOf(Screens.dialog()).clickOnItem(item)
            shadowOf(Looper.getMainLooper()).idle()
        }

        menu(0)
        val ask = Screens.dialog()
        // The rename dialog must contain exactly one EditText.
        Screens.all(ask.window!!.decorView).filterIsInstance<EditText>().single().setText("Las i chata")
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Las i chata", repo.load(id).name)

        menu(1)
        // The copy is the only story whose id differs from the original's.
        val copy = repo.list().single { it.id != id }
        assertEquals("Las i chata (kopia)", copy.name)
        // The copy gets its own voice file in its own audio directory.
        assertTrue(repo.audioDir(copy.id).resolve("demo_voice.wav").exists())

        menu(2)
        // Delete only asks first: both stories remain until the positive button is pressed.
        assertEquals(2, repo.list().size)
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        // Only the copy remains after confirming, so the delete removed the original it was aimed
        // at.
        assertEquals(listOf(copy.id), repo.list().map { it.id })
    }

    @Test
    fun newStoryIsCreatedOnTheForestAndOpensTheEditorInItsNewStoryFlow() {
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.text(list.window.decorView, "➕ Nowa bajka").performClick()
        // With the demo already listed, the new story's name is expected to end in 2.
        val created = repo.list().first { it.name == "Moja bajka 2" }
        assertEquals("bg_forest", repo.load(created.id).scenes.single().backgroundId)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(TheaterActivity::class.java.name, next.component!!.className)
        // The extras are matched by value, not by key: the new story's id and a true flag must be
        // among them, whatever their key names are.
        assertTrue(next.extras!!.keySet().map { next.extras!!.get(it) }.containsAll(listOf(created.id, true)))
    }
}
