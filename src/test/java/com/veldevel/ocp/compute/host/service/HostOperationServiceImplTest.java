/*
 * Integration tests that run HostOperationServiceImpl against one fixture host whose agent is
 * started once for the whole class. The service acts on the machine running the tests, so results
 * are checked against real local state: files in a temporary directory, processes spawned here and
 * their /proc entries. Each process the tests start, including the agent, goes into a shared list
 * and is force-killed after the last test. The tests cover package download and install, process
 * search and stop, path and user checks, disk checks and the IO benchmark threshold.
 */
package com.veldevel.ocp.compute.host.service;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;
import com.google.common.io.MoreFiles;
import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.support.HostFixtures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HostOperationServiceImplTest {

    @Autowired
    private HostOperationServiceImpl service;
    @Autowired
    private HostFixtures fixtures;
    @TempDir
    private Path dir;
    /**
     * Every process started by this class, so stopProcesses can kill whatever a failed test leaves
     * behind.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * Id of the fixture host that all service calls target.
     */
    private long id;

    @BeforeAll
    void startAgent() {
        var host = fixtures.host(HostStatus.AVAILABLE);
        id = host.getId();
        processes.add(fixtures.startAgent(host));
    }

    @AfterAll
    void stopProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    void downloadsInstallsExtractsAndUninstallsPackages() throws Exception {
        // The unique suffix keeps package names apart between tests and runs.
        String name = "tool-" + HostFixtures.next();
        // The package name is the base name plus version and architecture; getPackageInfo is
        // queried by the base name alone and is expected to return this full name.
        String pkg = name + "-1.0.el7.x86_64";
        Path zip = dir.resolve(name + ".zip");
        // The package file is a zip holding bin/tool with the text hello, which the test later
        // expects to find under the install path.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("bin/tool"));
            out.write("hello".getBytes());
        }
        SoftwarePackageMeta meta = new SoftwarePackageMeta();
        meta.setFileName(pkg + ".rpm");
        meta.setLocation(zip.toString());
        // SHA-256 of the zip in hex; replacing it with 00 further down makes the download fail
        // with a checksum mismatch.
        meta.setChecksum(MoreFiles.asByteSource(zip).hash(Hashing.sha256()).toString());

        var result = service.downloadAndInstallRpm(id, meta);
        assertTrue(result.getChanged());
        assertEquals("hello", Files.readString(Path.of(result.getPackageInfo().getInstallPath(), "bin/tool")));
        // Installing the same package a second time, from a fresh download, reports no change.
        String rpm = service.downloadRpm(id, meta);
        assertFalse(service.installRpm(id, meta, rpm).getChanged());
        String target = dir.resolve("forced").toString();
        // With an explicit target and true, the install reports a change even though the package
        // is already present, and it lands in the given target.
        result = service.downloadAndInstallRpm(id, meta, target, true);
        assertEquals(List.of(true, target), List.of(result.getChanged(), result.getPackageInfo().getInstallPath()));
        assertEquals(pkg, service.getPackageInfo(id, name).get(0).getName());
        // Without a file argument extractFileInRpm returns a directory holding the extracted
        // contents; with one it returns that file's path.
        assertTrue(Files.isRegularFile(Path.of(service.extractFileInRpm(id, rpm), "bin/tool")));
        assertEquals("hello", Files.readString(Path.of(service.extractFileInRpm(id, rpm, "bin/tool"))));
        // After uninstalling from the target, the package is no longer listed and its file is
        // removed.
        service.uninstallRpm(id, pkg, target);
        assertTrue(service.getPackageInfo(id, name).isEmpty());
        assertFalse(Files.exists(Path.of(target, "bin/tool")));

        // Built-in files are read from data/built-in relative to the working directory; the file
        // is deleted in finally so it never outlives the test.
        Path builtIn = Files.createDirectories(Path.of("data/built-in")).resolve(name + ".txt");
        Files.writeString(builtIn, "built-in");
        try {
            assertEquals("built-in", Files.readString(Path.of(service.downloadBuiltInFile(id, name + ".txt"))));
        } finally {
            Files.delete(builtIn);
        }
        meta.setChecksum("00");
        // The mismatch surfaces as an HTTP request failure whose message names the checksum
        // problem.
        assertTrue(assertThrows(HttpRequestFailedException.class, () -> service.downloadRpm(id, meta))
                .getMessage().contains("checksum mismatch"));
    }

    @Test
    void findsChecksAndStopsProcesses() throws Exception {
        // Copies of /bin/sleep under unique names make the name searches match only the processes
        // this test starts.
        String name = "h3slp" + HostFixtures.next();
        Path a = sleep(name + "a");
        // p[0] and p[1] run the same copy and differ only by argument, so the keyword searches on
        // "a 301" and "a 302" each pick exactly one; p[2] and p[3] have their own names.
        Process[] p = {spawn(a + " 301"), spawn(a + " 302"), spawn(sleep(name + "b") + " 300"),
                spawn(sleep(name + "c") + " 300")};
        // Polls until all four processes are visible to the service before acting on them.
        await().until(() -> service.findProcessesOnHost(id, name + "a").size() == 2
                && service.processExists(id, name + "b") && service.processExists(id, name + "c"));
        service.setProcessOomScoreAdjByName(id, name + "b", 500L);
        // The score is read back from the kernel's per-process file for p[2].
        assertEquals("500", Files.readString(Path.of("/proc/" + p[2].pid() + "/oom_score_adj")).trim());
        service.stopProcessByKeyword(id, a + " 301");
        service.forceStopProcessByKeyword(id, a + " 302");
        service.stopProcessByName(id, name + "b");
        service.forceStopProcessByName(id, name + "c");
        // Java reports a process killed by a signal as 128 plus the signal number, so 143 is
        // SIGTERM from the plain stops and 137 is SIGKILL from the forced ones.
        assertEquals(List.of(143, 137, 143, 137), List.of(exit(p[0]), exit(p[1]), exit(p[2]), exit(p[3])));
        assertTrue(service.processNotExists(id, name + "c"));

        int port = HostFixtures.freePort();
        // A Python HTTP server on a free local port gives a process that can be found by both name
        // and listening port.
        Process server = spawn("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1");
        await().until(() -> service.processExists(id, "python3", port));
        // Another free port has no listener, so the same process name alone does not make the
        // check pass.
        assertFalse(service.processExists(id, "python3", HostFixtures.freePort()));
        service.forceStopProcess(id, "python3", port);
        assertEquals(137, exit(server));
    }

    @Test
    void checksFilesDirectoriesUsersAndDisks() throws Exception {
        // Mode rwx------ lets only the owner and root write, so the check as nobody finds no write
        // permission.
        Path locked = Files.createDirectory(dir.resolve("locked"),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        // A path two levels below the locked directory that does not exist.
        String missing = locked + "/a/b";
        var w = HostDirectoryPermission.WRITE;
        // Results in call order: root can write, nobody cannot, the missing path is reported as
        // such, and the same missing path passes when the trailing argument is true.
        assertEquals("[PASS, NO_WRITE_PERMISSION, DIRECTORY_NOT_EXISTS, PASS]", List.of(
                service.checkDirectoryPermission(id, locked.toString(), "root", w),
                service.checkDirectoryPermission(id, locked.toString(), "nobody", w),
                service.checkDirectoryPermission(id, missing, "root", w),
                service.checkDirectoryPermission(id, missing, "root", w, true)).toString());
        assertEquals(List.of(true, false, true, false), List.of(service.userExists(id, "root").getExists(),
                service.userExists(id, "no-such-user").getExists(), service.commandExists(id, "sh"),
                service.commandExists(id, "no-such-command")));

        Path file = Files.writeString(dir.resolve("file"), "x");
        Path link = Files.createSymbolicLink(dir.resolve("link"), file);
        // Compared with toRealPath so that links anywhere in the temp directory path resolve the
        // same way as in the service's answer.
        assertEquals(file.toRealPath().toString(), service.getRealPath(id, link.toString()));
        assertError(ErrorCodes.COMMON_NOT_FOUND, () -> service.getRealPath(id, missing));
        // An empty bin/obshell under dir is enough for getObShellFileExists(dir) to report true.
        Files.writeString(Files.createDirectory(dir.resolve("bin")).resolve("obshell"), "");
        assertTrue(service.getObShellFileExists(id, dir.toString()));
        assertTrue(service.getFileExists(id, file.toString()));
        // Removes a plain file and a directory that still holds a file.
        service.removeFiles(id, List.of(file.toString(), dir.resolve("bin").toString()));
        assertFalse(service.getFileExists(id, file.toString()));
        assertFalse(Files.exists(dir.resolve("bin")));

        // One byte and 0 percent are met on /tmp, while Long.MAX_VALUE bytes and 101 percent
        // cannot be.
        service.checkDiskAvailableSize(id, "/tmp", DataSize.ofBytes(1));
        service.checkDiskAvailablePercentage(id, "/tmp", 0);
        assertError(ErrorCodes.COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH,
                () -> service.checkDiskAvailableSize(id, "/tmp", DataSize.ofBytes(Long.MAX_VALUE)));
        assertError(ErrorCodes.COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH,
                () -> service.checkDiskAvailablePercentage(id, "/tmp", 101));
    }

    @Test
    void ioBenchFailsOnlyForSlowSmallReads() {
        // Arguments come in triples of IO type, size in bytes and IOPS. Here 32768 bytes at 10
        // IOPS, type 1 at 4096 bytes and 10 IOPS, and 16384 bytes at 1000 IOPS all pass.
        service.checkIoBenchOutput(bench(0, 32768, 10, 1, 4096, 10, 0, 16384, 1000));
        // The same 16384-byte type-0 stair fails at 999 IOPS, and the error arguments carry that
        // size and IOPS.
        OcpException e = assertError(ErrorCodes.COMPUTE_HOST_IO_BENCH_BELOW_STANDARD,
                () -> service.checkIoBenchOutput(bench(0, 16384, 999, 0, 4096, 0)));
        assertArrayEquals(new Object[]{16384L, 999L}, e.getArgs());
    }

    private Path sleep(String name) throws Exception {
        // COPY_ATTRIBUTES keeps the execute bit, so the copy runs like sleep but under the new
        // name.
        return Files.copy(Path.of("/bin/sleep"), dir.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
    }

    private Process spawn(String... command) throws Exception {
        // A single string is split on spaces, so "<copy> 301" becomes the program and one
        // argument; several strings are used as given.
        Process process = new ProcessBuilder(command.length == 1 ? command[0].split(" ") : command).start();
        processes.add(process);
        return process;
    }

    private static int exit(Process process) throws InterruptedException {
        // Fails after 10 seconds instead of hanging when a process does not exit.
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        return process.exitValue();
    }

    /**
     * Asserts an OcpException with the given code and returns it so callers can inspect its
     * arguments.
     */
    private static OcpException assertError(ErrorCodes code, Executable call) {
        OcpException e = assertThrows(OcpException.class, call);
        assertEquals(code, e.getErrorCode());
        return e;
    }

    /**
     * Reads the values three at a time, so the count must be a multiple of three or the loop
     * indexes past the end.
     */
    private static IoBenchOutput bench(long... v) {
        IoBenchOutput output = new IoBenchOutput();
        output.setIoBenchStairs(new ArrayList<>());
        for (int i = 0; i < v.length; i += 3) {
            IoBenchStair stair = new IoBenchStair();
            stair.setIoType((int) v[i]);
            stair.setIoSizeByte(v[i + 1]);
            stair.setIoPs(v[i + 2]);
            output.getIoBenchStairs().add(stair);
        }
        return output;
    }

}
