/*
 * Checks how schemes and steps are read, stored and named. SchemeConverter turns server JSON into
 * Scheme and StepScheme objects, keeping what it read before a bad field. TiStorage saves and
 * reloads the current scheme, and ExtCameraStorage keeps cameras. StepScheme derives file names
 * and spoken commands, which come from StringUtils.substringsBetween.
 */
package ru.lornelix.client.storage;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.lornelix.client.StepType;
import ru.lornelix.client.utils.StringUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Scheme JSON, stored steps and cameras, step file names and spoken commands. */
@RunWith(RobolectricTestRunner.class)
public class SchemeRulesTest {

    /**
     * The hint wraps the title in braces, so each built step has its title as its one command.
     */
    private static StepScheme step(int order, String title, StepType type) {
        StepScheme step = new StepScheme();
        step.setOrder(order);
        step.setTitle(title);
        step.setHint("{" + title + "}");
        step.setTime(30);
        // The type matters for file names: video gives .mp4, the others .jpg.
        step.setStepType(type);
        return step;
    }

    private static Scheme scheme(int time, StepScheme... steps) {
        Scheme scheme = new Scheme();
        scheme.setTime(time);
        // A mutable copy, so the code under test may reorder or change the list.
        scheme.setStepSchemes(new ArrayList<>(Arrays.asList(steps)));
        return scheme;
    }

    @Test
    public void schemeJsonMissingNullAndBadFields() {
        assertNull(SchemeConverter.toScheme("{}"));
        assertNull(SchemeConverter.toScheme("{\"body\":null}"));
        Scheme empty = SchemeConverter.toScheme("{\"body\":{\"time\":null}}");
        // A null time reads as 0, and a missing step list stays null.
        assertEquals(0, empty.getTime());
        assertNull(empty.getStepSchemes());

        Scheme scheme = SchemeConverter.toScheme("{\"body\":{\"time\":90,\"stepSchemas\":["
                + "{\"order\":2,\"title\":\"\",\"hint\":null,\"stepType\":\"VIDEO\",\"time\":15},{\"order\":1}]}}");
        assertEquals(90, scheme.getTime());
        // Steps keep the JSON order; the converter does not sort by order.
        StepScheme video = scheme.getStepSchemes().get(0);
        assertNull(video.getTitle());
        assertEquals(StepType.VIDEO, video.getStepType());
        // A null hint gives an empty command list.
        assertEquals(Collections.emptyList(), video.getCommands());
        StepScheme bare = scheme.getStepSchemes().get(1);
        assertNull(bare.getStepType());
        // Without a type the step has no file name either.
        assertNull(bare.getFileName());

        // One malformed step drops the whole list; broken JSON leaves an empty scheme.
        Scheme badStep = SchemeConverter.toScheme("{\"body\":{\"time\":5,\"stepSchemas\":[{\"order\":1},{\"order\":\"x\"}]}}");
        // The time read before the steps survives the bad step.
        assertEquals(5, badStep.getTime());
        assertNull(badStep.getStepSchemes());
        // Even truncated JSON yields a scheme object, only with no steps.
        assertNull(SchemeConverter.toScheme("{\"body\":").getStepSchemes());

        // A step type the app does not know reaches the caller, which shows the error; a stored step keeps what came before it.
        assertThrows(IllegalArgumentException.class, () -> SchemeConverter.toScheme(
                "{\"body\":{\"time\":5,\"stepSchemas\":[{\"order\":1,\"stepType\":\"AUDIO\"}]}}"));
        // Reading a single stored step tolerates the unknown type that toScheme rejects.
        assertEquals("Обход", SchemeConverter.toStep("{\"order\":3,\"title\":\"Обход\",\"stepType\":\"AUDIO\"}").getTitle());

        // Stored names and the current flag are read back.
        StepScheme stored = SchemeConverter.toStep("{\"order\":3,\"fileName\":\"a.jpg\",\"smallFileName\":\"b.jpg\",\"current\":true}");
        assertEquals("a.jpg", stored.getFileName());
        assertEquals("b.jpg", stored.getSmallFileName());
        assertTrue(stored.isCurrent());
    }

    @Test
    public void storageRoundTripSortsAndStopsAtGap() {
        StepScheme current = step(1, "Пробег", StepType.PHOTO);
        current.setCurrent(true);
        // Cleared so nothing stored by an earlier test mixes into the save.
        TiStorage.clear();
        // Steps are given in the order 3, 1, 2; the saved list comes back sorted.
        TiStorage.init(scheme(420, step(3, "Обход", StepType.VIDEO), current, step(2, "", StepType.EXT_CAMERA)));
        TiStorage.saveScheme();
        List<StepScheme> saved = TiStorage.getSteps();
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(saved.get(0).getOrder(), saved.get(1).getOrder(), saved.get(2).getOrder()));

        // An empty scheme with time 0 makes init load the stored one, so 420 returns.
        TiStorage.init(scheme(0));
        List<StepScheme> loaded = TiStorage.getSteps();
        assertEquals(420, TiStorage.getScheme().getTime());
        assertEquals(3, loaded.size());
        assertNull(loaded.get(1).getTitle()); // an empty title comes back as none
        // Aligns the saved copy with what loading gives, so the rest must match through toString.
        saved.get(1).setTitle(null);
        assertEquals(saved.toString(), loaded.toString());

        TiStorage.clear();
        // Orders 1, 2 and 4 leave a gap at 3, and loading keeps only the two steps before it.
        TiStorage.init(scheme(60, step(1, "a", StepType.PHOTO), step(2, "b", StepType.PHOTO), step(4, "d", StepType.VIDEO)));
        TiStorage.saveScheme();
        TiStorage.init(scheme(0));
        assertEquals(2, TiStorage.getSteps().size());
        assertEquals(2, TiStorage.getSteps().get(1).getOrder());
    }

    @Test
    public void camerasSharingAUuidReloadEach() {
        ReflectionHelpers.setStaticField(ExtCameraStorage.class, "cameraModels", null);
        for (String ip : new String[]{"127.0.0.10", "127.0.0.11"}) {
            ExtCamera camera = new ExtCamera();
            camera.setIp(ip);
            // Both cameras share one uuid but differ in ip; both must survive the reload.
            camera.setUuid("CAM-UID-0001");
            ExtCameraStorage.save(camera);
        }
        ReflectionHelpers.setStaticField(ExtCameraStorage.class, "cameraModels", null); // reloaded, as after a restart
        assertEquals(2, ExtCameraStorage.load().size());
        // Reset so later tests do not see these cameras.
        ReflectionHelpers.setStaticField(ExtCameraStorage.class, "cameraModels", null);
    }

    @Test
    public void stepFileNamesFollowOrderAndType() {
        StepScheme video = step(3, "Обход", StepType.VIDEO);
        // Names are step_ plus the order, .mp4 for video, with a "small" .jpg beside it.
        assertEquals("step_3.mp4", video.getFileName());
        assertEquals("step_3small.jpg", video.getSmallFileName());
        assertEquals("step_3.jpg", step(3, "Камера", StepType.EXT_CAMERA).getFileName());

        video.setFileName("other.mp4");
        Parcel parcel = Parcel.obtain();
        scheme(100, video).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StepScheme copy = Scheme.CREATOR.createFromParcel(parcel).getStepSchemes().get(0);
        parcel.recycle();
        // The custom name does not survive the parcel; the copy derives its name again from order
        // and type.
        assertEquals("step_3.mp4", copy.getFileName());
        assertEquals("Обход", copy.getTitle());
        assertEquals(30, copy.getTime());
    }

    @Test
    public void commandsAreTheBracedPartsOfTheHint() {
        StepScheme step = new StepScheme();
        // With no hint the commands are an empty list. A hint without braces gives null, as
        // checked below.
        assertEquals(Collections.emptyList(), step.getCommands());
        step.setHint("{Запустите двигатель} затем {Покажите панель}");
        assertEquals(Arrays.asList("Запустите двигатель", "Покажите панель"), step.getCommands());
        step.setHint("Без команд");
        assertNull(step.getCommands());

        assertEquals(Arrays.asList("b", "d"), StringUtils.substringsBetween("a[b]c[d]", "[", "]"));
        // An opening bracket with no close at the end is ignored.
        assertEquals(Collections.singletonList("b"), StringUtils.substringsBetween("[b]c[d", "[", "]"));
        // An empty pair still yields an empty string.
        assertEquals(Arrays.asList("a", ""), StringUtils.substringsBetween("{a}{}", "{", "}"));
        // Delimiters may be longer than one character.
        assertEquals(Arrays.asList("a", "c"), StringUtils.substringsBetween("<<a>>b<<c>>", "<<", ">>"));
        assertEquals(Collections.emptyList(), StringUtils.substringsBetween("", "{", "}"));
        // A null text or an empty opening delimiter gives null rather than a list.
        assertNull(StringUtils.substringsBetween(null, "{", "}"));
        assertNull(StringUtils.substringsBetween("{a}", "", "}"));
    }
}
