/*
 * Converts a Java mapping program into a Groovy script entry under the bundle's script folder. The
 * class name is parsed from the class file's bytes, not from the program name. That name sets both
 * the script file name and the class that the script creates. The registry is asked for a shared
 * script with that file name, and any content it returns replaces the generated script.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * A Java mapping program becomes a Groovy script that runs the mapping class; the class itself
 * comes with the imported archives of the program.
 */
public class JavaProgramConverter implements ResourceConverter {

    /**
     * Both placeholders take the dotted class name. The script calls the class's no-argument
     * constructor and execute(InputStream, OutputStream), then makes the output the new message
     * body.
     */
    private static final String SCRIPT_TEMPLATE = """
        import com.sap.gateway.ip.core.customdev.util.Message

        // Runs the PI Java mapping %1$s on the message body; the class is in the iFlow's archives.
        def Message processData(Message message) {
            def output = new ByteArrayOutputStream()
            new %1$s().execute(message.getBody(InputStream), output)
            message.setBody(output.toByteArray())
            return message
        }
        """;

    private final String archiveProgramName;
    @Getter
    private final byte[] payload;
    private final SharedArtifactRegistry sharedArtifactRegistry;

    public JavaProgramConverter(String archiveProgramName, byte[] payload, SharedArtifactRegistry sharedArtifactRegistry) {
        this.archiveProgramName = archiveProgramName;
        this.payload = payload;
        this.sharedArtifactRegistry = sharedArtifactRegistry;
    }

    /**
     * The script is named after the class, read from the class file, so the name does not depend
     * on how the program name was stored.
     */
    public static String buildScriptFileName(byte[] classFile) {
        // The leading dot keeps a default-package class name whole, for example "Mapper" gives
        // "Mapper.groovy". Likewise "com.acme.Map$Inner" gives "Map_Inner.groovy".
        return StringUtils.substringAfterLast("." + readClassName(classFile), ".").replace('$', '_') + ".groovy";
    }

    @Override
    public JavaProgramConversionResult convert() {
        String className;
        try {
            // The class is parsed first so that a bad class file reports the program name.
            // buildScriptFileName below parses the same bytes a second time.
            className = readClassName(payload);
        } catch (ConversionException ex) {
            throw new ConversionException(String.format("Java program %s: %s", archiveProgramName, ex.getMessage()), ex);
        }
        String scriptFileName = buildScriptFileName(payload);
        // Records the script in the registry. Null means the generated script is written.
        byte[] sharedScript = sharedArtifactRegistry.matchWithSharedArtifact(scriptFileName, TrackedObjectType.SCRIPT);
        JavaProgramConversionResult result = new JavaProgramConversionResult();
        result.getFiles().put(
            ResourceConversionResult.SCRIPT_FOLDER + scriptFileName,
            sharedScript != null ? sharedScript : String.format(SCRIPT_TEMPLATE, className).getBytes(StandardCharsets.UTF_8)
        );
        return result;
    }

    /**
     * Reads this_class from the class file: the constant pool is walked to the class entry.
     */
    private static String readClassName(byte[] classFile) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile))) {
            // Every class file starts with this magic number, so any other start is rejected
            // before the pool is read.
            if (in.readInt() != 0xCAFEBABE) {
                throw new ConversionException("Java program is not a class file");
            }
            // The minor and major version numbers are skipped.
            in.readUnsignedShort();
            in.readUnsignedShort();
            // Pool entries are numbered from 1 to count minus 1. Slot 0, and the slot after a long
            // or a double, stay empty.
            int constantPoolCount = in.readUnsignedShort();
            String[] utf8 = new String[constantPoolCount];
            int[] classNameIndex = new int[constantPoolCount];
            for (int i = 1; i < constantPoolCount; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    // readUTF reads the two-byte length followed by the modified UTF-8 bytes,
                    // which is the layout of a Utf8 entry.
                    case 1 -> utf8[i] = in.readUTF();
                    // A Class entry holds only the index of the Utf8 entry with its name, so the
                    // name is looked up afterwards.
                    case 7 -> classNameIndex[i] = in.readUnsignedShort();
                    case 8, 16, 19, 20 -> in.readUnsignedShort();
                    // A MethodHandle entry has a one-byte kind and a two-byte reference index.
                    case 15 -> in.skipBytes(3);
                    case 3, 4, 9, 10, 11, 12, 17, 18 -> in.readInt();
                    case 5, 6 -> {
                        in.readLong();
                        // A long or a double takes two pool slots, so the index skips one.
                        i++;
                    }
                    default -> throw new ConversionException("Unknown constant pool tag " + tag);
                }
            }
            // Skips access_flags, so the next short read is this_class.
            in.readUnsignedShort();
            // this_class points to a Class entry, which points to a Utf8 name in internal form.
            // For example, "com/acme/Map" becomes "com.acme.Map".
            return utf8[classNameIndex[in.readUnsignedShort()]].replace('/', '.');
        } catch (IOException ex) {
            // Truncated input ends here as an EOFException. ConversionExceptions thrown by the
            // checks above are not IOExceptions, so they pass through unchanged.
            throw new ConversionException("Can't read the class of a Java program", ex);
        }
    }
}
