/*
 * Loads a compiled class file through a file connection, keeps its constant pool as entry objects
 * and every byte after the pool as an opaque trailer, rewrites class names in the pool, and writes
 * the result back. The constructor calls readFrom. After that, remapNames or qualifyNames edit
 * Utf8 entries in place, and qualifyNames may also append new ones. saveTo then serializes the
 * header, the pool and the untouched trailer. Pool indices are 1-based and reach the vector only
 * through getEntry, so constantPool and constantPoolCount must stay in step. Any failure is
 * rethrown unchanged through sneakyThrow instead of being declared.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import main.ClassNameMapper;

public final class ClassFile {
    private short minorVersion;
    private short majorVersion;
    /**
     * One more than the number of pool slots, as in the class file header, so valid indices run
     * from 1 to constantPoolCount - 1.
     */
    private int constantPoolCount; // u2
    /**
     * Slot i is stored at vector position i - 1; an entry that is a LongEntry fills two
     * consecutive positions with the same object.
     */
    private Vector constantPool;
    /**
     * Every byte after the constant pool, kept unparsed and written back verbatim, so only pool
     * edits change the output.
     */
    private byte[] trailer;

    /**
     * fileName goes straight to Connector.open, so it must be a URL the connection framework
     * accepts; the file is opened read-only.
     */
    public ClassFile(String fileName) {
        try {
            FileConnection fc = (FileConnection) Connector.open(fileName, Connector.READ);
            DataInputStream in = fc.openDataInputStream();
            try {
                this.readFrom(in);
            } finally {
                // readFrom closes the stream itself only when it succeeds.
                in.close();
                fc.close();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void remapNames() {

        // Starts at 1 because index 0 is not part of the pool; Class entries and descriptor-like
        // Utf8 entries are both handled in this single pass.
        for (int i = 1; i < constantPoolCount; i++) {
            ConstantPoolEntry entry = getEntry(i);

            if (entry.getType() == 7) { // CONSTANT_Class
                ClassEntry classEntry = (ClassEntry) entry;
                // A Class entry holds only the index of the Utf8 with its internal name, so this
                // shared Utf8 is changed and every other user of it sees the new name too.
                Utf8Entry utf = ((Utf8Entry) getEntry(classEntry.nameIndex));
                String name = utf.value;
                String mappedName = ClassNameMapper.mapClassName(name);

                // A null from the mapper means the name has no mapping and is kept as it is.
                if (mappedName != null)
                    utf.value = mappedName;
            } else if (entry.getType() == 1) { // CONSTANT_Utf8
                Utf8Entry utf = (Utf8Entry) entry;
                String name = utf.value;
                int start = name.indexOf('L');
                // A Utf8 is treated as a descriptor only if it has an 'L' followed later by a ';'
                // and is no string constant.
                // The descriptor is rebuilt character by character; characters outside the
                // descriptor set are reported and dropped.
                if (start >= 0 && name.indexOf(';', start) >= 0 && !isStringValue(i)) {
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < name.length(); j++) {
                        char c = name.charAt(j);
                        // Base type letters, 'V', parentheses and '[' copy through unchanged; only
                        // 'L' starts a class name.
                        if ("BCDFIJSZV()[".indexOf(c) >= 0)
                            sb.append(c);
                        else if (c == 'L') {
                            StringBuffer qualName = new StringBuffer();
                            char nameChar;
                            // Copies the name after 'L' up to the next ';' and leaves j on that
                            // ';', so the outer loop's j++ resumes after it. Example:
                            // "(Ljava/lang/String;I)V" yields '(', then "L" + mapped
                            // "java/lang/String" + ";", then 'I', ')' and 'V'.
                            for (j++; (nameChar = name.charAt(j)) != ';'; j++) {
                                qualName.append(nameChar);
                            }
                            String clazz = qualName.toString();
                            String mappedName = ClassNameMapper.mapClassName(clazz);
                            sb.append('L').append(mappedName != null ? mappedName : clazz).append(';');
                        } else {
                            System.out.println("Unknow character: " + c
                                               + "   " + name + " id=" + i);
                        }
                    }
                    utf.value = sb.toString();
                }
            }
        }
    }
    /**
     * Moves non-java classes under packageName: Class entries get a fresh Utf8 holding
     * "packageName/name", and descriptors get the same prefix, while java classes in descriptors
     * go through the mapper as in remapNames.
     */
    public final void qualifyNames(String packageName) {

        for (int i = 1; i < constantPoolCount; i++) {
            ConstantPoolEntry entry = getEntry(i);

            if (entry.getType() == 7) { // CONSTANT_Class
                ClassEntry classEntry = (ClassEntry) entry;
                Utf8Entry utf = ((Utf8Entry) getEntry(classEntry.nameIndex));
                String name = utf.value;
                // Names starting with "java" and array descriptors starting with "[" keep their
                // original Utf8.
                if (!name.startsWith("java") && !name.startsWith("[")) {
                    // A new Utf8 is appended instead of editing the old one, since the old Utf8
                    // may also be referenced as a descriptor or other string elsewhere in the
                    // pool.
                    Utf8Entry newEntry = new Utf8Entry();
                    newEntry.value = new StringBuffer(packageName)
                                     .append('/').append(name).toString();
                    constantPool.addElement(newEntry);
                    constantPoolCount++;
                    // With count N before the append, the new entry lands at vector position N-1,
                    // which is pool index N, the incremented count minus one. Example: count 20
                    // becomes 21 and nameIndex becomes 20. Because the loop bound reads
                    // constantPoolCount, the appended entries are also visited later in this loop.
                    classEntry.nameIndex = constantPoolCount - 1;
                }
            } else if (entry.getType() == 1) { // CONSTANT_Utf8
                Utf8Entry utf = (Utf8Entry) entry;
                String name = utf.value;
                int start = name.indexOf('L');
                if (start >= 0 && name.indexOf(';', start) >= 0 && !isStringValue(i)) {
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < name.length(); j++) {
                        char c = name.charAt(j);
                        if ("BCDFIJSZV()[".indexOf(c) >= 0)
                            sb.append(c);
                        else if (c == 'L') {
                            StringBuffer qualName = new StringBuffer();
                            char nameChar;
                            for (j++; (nameChar = name.charAt(j)) != ';'; j++) {
                                qualName.append(nameChar);
                            }
                            String clazz = qualName.toString();
                            // java classes go through the mapper; other classes get packageName
                            // prepended unless they already start with it and '/'.
                            if (clazz.startsWith("java")) {
                                String mappedName = ClassNameMapper.mapClassName(clazz);
                                sb.append('L').append(mappedName != null ? mappedName : clazz).append(';');
                            } else if (!clazz.startsWith(packageName.concat("/")))
                                sb.append('L').append(packageName).append('/')
                                .append(clazz).append(';');
                            else
                                sb.append('L').append(clazz).append(';');
                        } else {
                            System.out.println("Unknow character: " + c
                                               + "   " + name + " id=" + i);
                        }
                    }
                    utf.value = sb.toString();
                }
            }
        }
    }
    /**
     * Opens read-write, creating the file or truncating an existing one to zero bytes so no old
     * tail survives.
     */
    public final void saveTo(String fileName) {
        try {
            FileConnection fc = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.create();
            } else {
                fc.truncate(0);
            }
            DataOutputStream out = fc.openDataOutputStream();

            out.writeInt(0xcafebabe); // magic
            out.writeShort(minorVersion);
            out.writeShort(majorVersion);
            // Written from the current count, so entries appended by qualifyNames are included.
            out.writeShort(constantPoolCount);

            for (int i = 1; i < constantPoolCount; i++) {
                ConstantPoolEntry entry = getEntry(i);
                // Each entry is written as its one-byte tag followed by its own body.
                out.write(entry.getType());
                entry.write(out);
                // The second slot of a LongEntry holds the same object and must not be written
                // twice.
                if (entry instanceof LongEntry)
                    i++;
            }
            // Written verbatim, so any pool indices inside the trailer still refer to the same
            // slots; the methods here only edit or append pool entries, which keeps those slots in
            // place.
            out.write(trailer);

            out.flush();
            out.close();
            fc.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Parses the header and pool from inp, then buffers the rest of the stream as the trailer; it
     * is called only from the constructor.
     */
    private void readFrom(DataInputStream inp) {
        try {
            // Read constants
            inp.skipBytes(4);
            minorVersion = inp.readShort();
            majorVersion = inp.readShort();

            // Read as unsigned because the count is a u2 and may exceed Short.MAX_VALUE.
            constantPoolCount = inp.readUnsignedShort();
            // Capacity count - 1 matches the number of slots, so the vector normally needs no
            // growth during the read.
            constantPool = new Vector(constantPoolCount - 1);

            for (int i = 1; i < constantPoolCount; i++) {
                ConstantPoolEntry entry;
                int tag = inp.readByte();
                switch (tag) {
                case 1:
                    entry = new Utf8Entry();
                    break;
                case 3:
                    entry = new IntegerEntry();
                    break;
                case 4:
                    entry = new FloatEntry();
                    break;
                case 5:
                    entry = new LongEntry();
                    break;
                case 6:
                    entry = new DoubleEntry();
                    break;
                case 7:
                    entry = new ClassEntry();
                    break;
                case 8:
                    entry = new StringEntry();
                    break;
                case 9:
                    entry = new FieldRefEntry();
                    break;
                case 10:
                    entry = new MethodRefEntry();
                    break;
                case 11:
                    entry = new InterfaceMethodRefEntry();
                    break;
                case 12:
                    entry = new NameAndTypeEntry();
                    break;
                default:
                    // Any tag outside 1 and 3 to 12 stops the parse, since the entry's length
                    // cannot be known and every later byte would be misread.
                    throw new RuntimeException("Tag unknow" + tag);
                }
                entry.read(inp);
                constantPool.addElement(entry);
                if (entry instanceof LongEntry) {
                    // longs must have two entries, so that the array indexes
                    // work out correctly.
                    constantPool.addElement(entry);
                    i++;
                }
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            // The trailer has no length prefix, so it is read in 2048-byte chunks until read
            // returns -1 at end of stream.
            byte[] buf = new byte[2048];
            int count;
            while ((count = inp.read(buf)) != -1)
                bout.write(buf, 0, count);
            trailer = bout.toByteArray();
            inp.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * A Utf8 entry that a CONSTANT_String points at holds a literal, not a descriptor.
     */
    private boolean isStringValue(int idx) {
        // Scans the whole pool on every call, so the rename passes can take time proportional to
        // the square of the pool size.
        for (int i = 1; i < constantPoolCount; i++) {
            ConstantPoolEntry entry = getEntry(i);
            if (entry.getType() == 8 && ((StringEntry) entry).nameIndex == idx)
                return true;
        }
        return false;
    }
    private ConstantPoolEntry getEntry(int idx) {
        // Converts the 1-based pool index to the vector's 0-based position; index 0 or one past
        // the last slot makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (ConstantPoolEntry) constantPool.elementAt(idx - 1);
    }

    // Rethrows any throwable without wrapping it or declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so a checked exception passes through unchecked;
        // callers write "throw sneakyThrow(e)" so the compiler sees the path end, and nothing is
        // ever returned.
        throw (T) thrown;
    }
}
