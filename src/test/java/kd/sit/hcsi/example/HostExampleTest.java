/*
 * Runs HostExample.main on an empty store with System.out captured, then checks that the printed
 * text contains the expected lines and that the store ends with 2 calculation persons.
 */
package kd.sit.hcsi.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.db.EntityStore;

class HostExampleTest {

    @Test
    void theStartFillsTheStoreAndMakesTheHostsCalls() throws Exception {
        EntityStore.clear();
        // The original stream is restored in finally, so later tests print normally even if main
        // throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-8 with autoflush on both the write and the toString side, so the Chinese text in the
        // expected lines compares correctly.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            HostExample.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // The whole output is passed as the failure message, so a failed assertion shows what was
        // actually printed.
        assertTrue(printed.contains("detail 402 of task 301: calstatus 2"), printed);
        assertTrue(printed.contains("certificate ID card 110101199001011234"), printed);
        assertTrue(printed.contains(", files 2, messages null"), printed);
        assertTrue(printed.contains("sit/sitcs_batchcal_queue: ["), printed);
        assertTrue(printed.contains("\"Example Co. Ltd-2026-11-增员\": dclstatus E"), printed);
        assertTrue(printed.contains("sit/kd.sit.sitcs.sitcs_batchdcl_queue: [{"), printed);
        assertTrue(printed.contains(": genstatus 1, failures 0"), printed);
        assertEquals(2, EntityStore.list("hcsi_calperson").size());
    }
}
