/*
 * Runs the serial drivers against Python scripts from stubs/devices, each started by startStandIn
 * on a pseudo-terminal link. Drivers get that path either directly (SerialPort, MicroscribeDevice)
 * or through the zenvano.port0 and zenvano.port1 system properties (EzioDevice,
 * PolhemusInputDevice, LemsPenInputDevice). Each test closes its own drivers, and stopStandIn then
 * ends the last started process and clears both properties.
 */
package zenvano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

/** The serial drivers against the device stand-ins of stubs/devices on pseudo-terminals. */
public class SerialDevicesTest {

    private Process standIn;

    /** Starts a stand-in script and returns the path of its pseudo-terminal. */
    private String startStandIn(String script) throws Exception {
        // The directory and link are marked for deletion at JVM exit, and the script gets the link
        // path as its only argument.
        File dir = Files.createTempDirectory("tty").toFile();
        dir.deleteOnExit();
        File link = new File(dir, "port");
        link.deleteOnExit();
        standIn = new ProcessBuilder("python3", "stubs/devices/" + script, link.getPath()).start();
        // Blocks until the script prints a first line on standard output, so no driver opens the
        // path before the script is running; the line itself is discarded.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        return link.getPath();
    }

    @After
    public void stopStandIn() {
        // Clearing both properties keeps a later test from picking up a path set by this one.
        if (standIn != null) standIn.destroy();
        System.clearProperty("zenvano.port0");
        System.clearProperty("zenvano.port1");
    }

    @Test
    public void ezioReadsItsInputsOnTheNumberedPort() throws Exception {
        System.setProperty("zenvano.port0", startStandIn("ezio.py"));
        EzioDevice ezio = new EzioDevice(0);
        ezio.updateAllInputs();
        // digital byte 0xA5 with pins 0-2 inverted; analog pins 0-3 inverted
        assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 1, 0, 1 }, ezio.getDigitalInputs());
        assertArrayEquals(new int[] { 245, 235, 225, 215, 50, 60, 70, 80 }, ezio.getAnalogInputs());
        ezio.close();
    }

    @Test
    public void readsReturnWhatCameWhenTheDeviceFallsSilent() throws Exception {
        SerialPort port = new SerialPort(startStandIn("ezio.py"), 57600, 8, 1, 0);
        long start = System.currentTimeMillis();
        // Nothing arrives unasked, so the 4-byte read returns empty only after its full 300 ms
        // wait, and readByte then gives -1.
        assertEquals(0, port.readBytes(4, 300).length);
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(-1, port.readByte());
        port.write("A1");
        // Asking for 3 characters returns the single one that came back instead of waiting for the
        // rest.
        assertEquals("\u0014", port.read(3));
        port.close();
    }

    @Test(expected = UncheckedIOException.class)
    public void missingDeviceFails() {
        new SerialPort("/nonexistent/tty", 9600, 8, 1, 0);
    }

    @Test
    public void headTrackerSensorFollowsTheReceiver() throws Exception {
        System.setProperty("zenvano.port1", startStandIn("isotrak.py"));
        // as view.VUniverse sets up head tracking
        PolhemusInputDevice polhemus = new PolhemusInputDevice();
        // Sensitivity 0.01 scales the reported centimetres, so 12.5 becomes 0.125 and 30 becomes
        // 0.30.
        polhemus.setSensitivity(0.01f);
        polhemus.setAngularRate(1.0f);
        assertTrue(polhemus.initialize());

        // receiver 2: (12.5, -3.25, 30) cm, elevation 45 degrees
        Sensor sensor = polhemus.getSensor(1);
        // getSensor(1) is the second receiver, so sensor indices count from zero; the 45 degree
        // elevation shows as a rotation of PI/4 about Y.
        Transform3D read = new Transform3D();
        sensor.getRead(read);
        Vector3d position = new Vector3d();
        read.get(position);
        assertEquals(0.125, position.x, 1e-6);
        assertEquals(-0.0325, position.y, 1e-6);
        assertEquals(0.30, position.z, 1e-6);
        Matrix3d rotation = new Matrix3d();
        read.get(rotation);
        Matrix3d expected = new Matrix3d();
        expected.rotY(Math.PI / 4);
        assertTrue(rotation.epsilonEquals(expected, 1e-6));

        // the nominal setting makes the current pose the origin; sensitivity scales from there
        polhemus.setNominalPositionAndOrientation(1);
        polhemus.pollAndProcessInput();
        sensor.getRead(read);
        assertTrue(read.epsilonEquals(new Transform3D(), 1e-6));
        polhemus.setSensitivity(1, 0.02f);
        // Under the new 0.02 sensitivity 30 cm would give 0.60, yet the position vector must still
        // read 0.30.
        assertEquals(0.30f, polhemus.getPositionVector(1).z, 1e-6f);
        polhemus.close();
    }

    /** An arm that sends nothing makes packet checks and string reads time out. */
    @Test
    public void silentArmTimesOut() throws Exception {
        MicroscribeDevice arm = new MicroscribeDevice(startStandIn("microscribe.py"));
        assertTrue(arm.initOK);
        // With no bytes on the line, a foreground check reports NO_PACKET_YET, while a string read
        // ends with TIMED_OUT.
        assertEquals(MicroscribeDevice.NO_PACKET_YET, arm.hci_check_packet(MicroscribeDevice.HCI_CHECK_FGND));
        assertEquals(MicroscribeDevice.TIMED_OUT, arm.hci_read_string(new char[MicroscribeDevice.MAX_STRING_SIZE]));
        arm.close();
    }

    /** A product-name reply, whose length a packet cannot tell, is dropped and the arm's next report is read. */
    @Test
    public void armReportsAfterAPacketOfUnknownLength() throws Exception {
        MicroscribeDevice arm = new MicroscribeDevice(startStandIn("microscribe.py"));
        assertTrue(arm.initOK);
        arm.hci_simple_cfg_cmd(MicroscribeDevice.Command_GET_PROD_NAME);
        assertEquals(MicroscribeDevice.BAD_PACKET, arm.hci_wait_packet());
        arm.arm_stylus_6DOF_bckg();
        String result = null;
        // Checks up to 40 times, since the background report need not be there at the first check.
        for (int i = 0; i < 40 && result != MicroscribeDevice.SUCCESS; i++)
            result = arm.hci_check_packet(MicroscribeDevice.HCI_CHECK_FGND);
        assertEquals(MicroscribeDevice.SUCCESS, result);
        arm.close();
    }

    @Test
    public void penStaysPutWhenItsSensitivityChanges() throws Exception {
        System.setProperty("zenvano.port1", startStandIn("isotrak.py"));
        // The next startStandIn call replaces standIn with the ezio process, so the tracker is
        // kept here and ended in the finally block.
        Process tracker = standIn;
        try {
            System.setProperty("zenvano.port0", startStandIn("ezio.py"));
            PolhemusInputDevice polhemus = new PolhemusInputDevice();
            polhemus.setSensitivity(0.01f);
            assertTrue(polhemus.initialize());
            LemsPenInputDevice pen = new LemsPenInputDevice(polhemus);
            pen.setSensorNumber(1);
            pen.pollAndProcessInput();
            Transform3D before = new Transform3D(), after = new Transform3D();
            pen.getSensor(0).getRead(before);
            pen.setSensitivity(0.03f);
            pen.pollAndProcessInput();
            pen.getSensor(0).getRead(after);
            assertTrue(after.toString(), after.epsilonEquals(before, 1e-6));
            // Setting sensitivity and toggling detail mode on and off must both leave the read
            // unchanged and keep the sensitivity at 0.03.
            pen.setDetailMode(true);
            pen.setDetailMode(false);
            assertEquals(0.03f, pen.getSensitivity(), 1e-7f);
            pen.pollAndProcessInput();
            pen.getSensor(0).getRead(after);
            assertTrue(after.toString(), after.epsilonEquals(before, 1e-6));
            pen.close();
            polhemus.close();
        } finally {
            tracker.destroy();
        }
    }
}
