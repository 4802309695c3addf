/*
 * Stand-in for the device's vendor framework (host): writes a copy of Robolectric's android-all jar
 * with the members that the device's framework has and AOSP 35 lacks. The service compiles against
 * the copy, and robolectric-deps.properties points Robolectric at it, so the calls resolve when they
 * run. The methods get the plainest bodies; what the host answers comes from StandInServiceManager.
 */
package com.cysara.stubs.host;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Copies the jar named by the first argument to the path named by the second, passing each entry
 * listed in MEMBERS through ASM so that it gains its one field or method, and copying every other
 * entry raw. The copy is written to a .tmp file first and renamed only after the zip closes, so a
 * failed run throws without leaving a partial jar under the output name.
 */
public final class VendorFrameworkPatch {
    private static final String REMOTE_EXCEPTION = "android/os/RemoteException";

    /** Class entry to the member it gains: {name, descriptor}; a descriptor without "(" is a field. */
    private static final Map<String, String[]> MEMBERS = Map.of(
            "android/os/IPowerManager.class", new String[] {"updateBlockedUids", "(IZ)V"},
            "android/app/IAlarmManager.class", new String[] {"updateBlockedUids", "(IZ)V"},
            "android/os/IDeviceIdleController.class", new String[] {"getIdleStateDetailed", "()I"},
            "android/content/Intent.class", new String[] {"ACTION_HDMI_PLUGGED", "Ljava/lang/String;"});

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        File tmp = new File(args[1] + ".tmp");
        try (ZipFile in = ZipFile.builder().setFile(args[0]).get();
                ZipArchiveOutputStream zos = new ZipArchiveOutputStream(tmp)) {
            Enumeration<ZipArchiveEntry> entries = in.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String[] member = MEMBERS.get(entry.getName());
                if (member == null) {
                    zos.addRawArchiveEntry(entry, in.getRawInputStream(entry));
                    continue;
                }
                byte[] patched = addMember(in.getInputStream(entry).readAllBytes(), member[0], member[1]);
                zos.putArchiveEntry(new ZipArchiveEntry(entry.getName()));
                zos.write(patched);
                zos.closeArchiveEntry();
            }
        }
        if (!tmp.renameTo(out)) {
            throw new IOException("cannot write " + out);
        }
    }

    private static byte[] addMember(byte[] classBytes, String name, String descriptor) {
        ClassReader reader = new ClassReader(classBytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                if (!descriptor.startsWith("(")) {
                    super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
                            name, descriptor, null, "android.intent.action.HDMI_PLUGGED").visitEnd();
                } else {
                    MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null,
                            new String[] {REMOTE_EXCEPTION});
                    mv.visitCode();
                    if (descriptor.endsWith("I")) {
                        mv.visitInsn(Opcodes.ICONST_0);
                        mv.visitInsn(Opcodes.IRETURN);
                    } else {
                        mv.visitInsn(Opcodes.RETURN);
                    }
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
