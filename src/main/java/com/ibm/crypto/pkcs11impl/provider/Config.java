/*
 * Reads a PKCS#11 provider config file line by line and sends each keyword line to a handler.
 * Plain values, the slot or token label and one mechanism list go into configMap. Key attribute
 * templates go into attributesMap, keyed by an int that ORs together bit masks for operation, key
 * class and algorithm. Parsing runs inside the constructors, every parse error becomes a
 * RuntimeException, and a name and a library line are required. The getters then read the two
 * maps: getAttributes merges every template whose key covers the requested combination, and
 * getSupportedServices filters the token's mechanisms by the configured list and maps each one to
 * JCA services. The static helpers scan a file or a marked reader for only the name or description
 * line.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * CLASS: Config
 * 
 * GENERAL RESPONSIBILITY: Config is responsible for storing and parsing all the config file properties.
 */
class Config {

    // Constants for properties
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String LIBRARY = "library";
    private static final String SLOT = "slot";
    /**
     * "slotlistindex" begins with "slot", so parse sends it down the slot branch, where
     * processSlot rewrites it into the same configMap entry as a plain slot line.
     */
    private static final String SLOT_LIST_INDEX = "slotlistindex";
    /**
     * No config line starts with this word. It is the single configMap key under which whichever
     * list was given, enabled or disabled, is stored as a ListItem whose name is
     * ENABLED_MECHANISMS or DISABLED_MECHANISMS.
     */
    private static final String MECHANISMS = "mechanisms";
    private static final String ENABLED_MECHANISMS = "enabledmechanisms";
    private static final String DISABLED_MECHANISMS = "disabledmechanisms";
    private static final String ATTRIBUTES = "attributes";
    /**
     * This is the only value accepted after "attributes =" when the line has no parenthesised
     * option list. It loads the six static templates defined below.
     */
    private static final String COMPATIBILITY = "compatibility";
    private static final String TOKENLABEL = "tokenlabel";
    /**
     * The value must be true or false in any case. It is stored lower-cased and read back by
     * getPublicKeyImportOnly.
     */
    private static final String PUBLICKEYIMPORTONLY = "publickeyimportonly";

    // Config values.
    private HashMap<String, Item> configMap = new HashMap<String, Item>();

    // Attributes values.  A LinkedHashMap keeps the options in the order they were added, so they are
    // applied in that order when generating and importing keys.
    private Map<Integer, AttributesItem> attributesMap = new LinkedHashMap<Integer, AttributesItem> ();
    
    /**
     * These three tables map upper-case option words to disjoint bit ranges. Both
     * getIntRepresentation and getAttributes OR one value from each table into one int, which
     * becomes the key of attributesMap.
     */
    private static final HashMap<String, Integer> OPERATIONS = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> KEYTYPE = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> ALGORITHMS = new HashMap<String, Integer>();
    
    static {
        // Bit masks are combined with ORs and matched with ANDs instead of if statements.
        // Bits 0 - 1: operation
        OPERATIONS.put("GENERATE", new Integer(1));
        // A "*" operation is 3, which sets both operation bits, so it covers GENERATE (1) and
        // IMPORT (2) when getAttributes tests for a subset.
        OPERATIONS.put("IMPORT", new Integer(2));
        OPERATIONS.put("*", new Integer(3));
        // Bits 2 - 4: key class from CKO item
        KEYTYPE.put("CKO_PUBLIC_KEY", new Integer(4));
        // Each key class is listed with and without its CKO_ prefix. The string getAttributes gets
        // from PKCS11Object.classToString must also be a key here, or that call throws.
        KEYTYPE.put("PUBLIC_KEY", new Integer(4));
        KEYTYPE.put("CKO_PRIVATE_KEY", new Integer(8));
        KEYTYPE.put("PRIVATE_KEY", new Integer(8));
        KEYTYPE.put("CKO_SECRET_KEY", new Integer(16));
        KEYTYPE.put("SECRET_KEY", new Integer(16));
        // 28 is 4 | 8 | 16, so "*" sets all three key-class bits.
        KEYTYPE.put("*", new Integer(28));
        // Bits 5 - 14: key type from CKK item
        ALGORITHMS.put("CKK_RSA", new Integer(32));
        // Each algorithm has its own single bit from 32 up to 16384. The plain names and the CKK_
        // names share a value, so both spellings build the same key.
        ALGORITHMS.put("RSA", new Integer(32));
        ALGORITHMS.put("CKK_DSA", new Integer(64));
        ALGORITHMS.put("DSA", new Integer(64));
        ALGORITHMS.put("CKK_DH", new Integer(128));
        ALGORITHMS.put("DH", new Integer(128));
        ALGORITHMS.put("CKK_AES", new Integer(256));
        ALGORITHMS.put("AES", new Integer(256));
        ALGORITHMS.put("CKK_DES", new Integer(512));
        ALGORITHMS.put("DES", new Integer(512));
        ALGORITHMS.put("CKK_DES3", new Integer(1024));
        ALGORITHMS.put("DES3", new Integer(1024));
        ALGORITHMS.put("CKK_RC4", new Integer(2048));
        ALGORITHMS.put("RC4", new Integer(2048));
        ALGORITHMS.put("CKK_BLOWFISH", new Integer(4096));
        ALGORITHMS.put("BLOWFISH", new Integer(4096));
        ALGORITHMS.put("CKK_GENERIC_SECRET", new Integer(8192));
        ALGORITHMS.put("GENERIC_SECRET", new Integer(8192));
        ALGORITHMS.put("CKK_GENERIC_SECRET", new Integer(8192));
        // MAC is one more spelling for the generic-secret bit 8192.
        ALGORITHMS.put("MAC", new Integer(8192));
        // EC and ECDSA, with or without the CKK_ prefix, all share 16384. A template written for
        // one of them therefore applies to the others.
        ALGORITHMS.put("CKK_EC", new Integer(16384));
        ALGORITHMS.put("EC", new Integer(16384));
        ALGORITHMS.put("CKK_ECDSA", new Integer(16384));
        ALGORITHMS.put("ECDSA", new Integer(16384));
        // In two's complement, -32 sets bit 5 and every higher bit, so it covers every algorithm
        // bit. For "*,*,*" the key is 3 | 28 | -32 = -1, with all bits set, and that template
        // matches every request in getAttributes.
        ALGORITHMS.put("*", new Integer(-32));
    }
    
    // Generic attributes for compatibility mode (attribute types are PKCS#11 CKA_ values):
    private static final Integer des_secret_key = new Integer(0x00000213);
    /**
     * The key 0x213 is 531 = 3 | 16 | 512, the same value getIntRepresentation builds for "*,
     * SECRET_KEY, DES". These templates are therefore stored under option keys, like the ones
     * parsed from the file.
     */
    private static final AttributesItem des_secret_class = new AttributesItem(des_secret_key);
    static {
        // Each template maps PKCS11Object attribute constants to Boolean values. The objects are
        // static, and attributesMap stores these same instances for every Config that selects
        // compatibility mode.
        des_secret_class.addItem(PKCS11Object.TOKEN, Boolean.FALSE);
        des_secret_class.addItem(PKCS11Object.SENSITIVE, Boolean.FALSE);
        des_secret_class.addItem(PKCS11Object.ENCRYPT, Boolean.TRUE);
        des_secret_class.addItem(PKCS11Object.DECRYPT, Boolean.TRUE);
        des_secret_class.addItem(PKCS11Object.WRAP, Boolean.FALSE);
        des_secret_class.addItem(PKCS11Object.UNWRAP, Boolean.FALSE);
    }
    
    /**
     * 0x413 is 1043 = 3 | 16 | 1024: any operation, secret key, DES3.
     */
    private static final Integer des3_secret_key = new Integer(0x00000413);
    private static final AttributesItem des3_secret_class = new AttributesItem(des3_secret_key);
    static {
        des3_secret_class.addItem(PKCS11Object.TOKEN, Boolean.FALSE);
        des3_secret_class.addItem(PKCS11Object.SENSITIVE, Boolean.FALSE);
        des3_secret_class.addItem(PKCS11Object.ENCRYPT, Boolean.TRUE);
        des3_secret_class.addItem(PKCS11Object.DECRYPT, Boolean.TRUE);
        des3_secret_class.addItem(PKCS11Object.WRAP, Boolean.FALSE);
        des3_secret_class.addItem(PKCS11Object.UNWRAP, Boolean.FALSE);
    }
    
    /**
     * 0x4b is 75 = 3 | 8 | 64: any operation, private key, DSA.
     */
    private static final Integer dsa_private_key = new Integer(0x0000004b);
    private static final AttributesItem dsa_private_class = new AttributesItem(dsa_private_key);
    static {
        dsa_private_class.addItem(PKCS11Object.PRIVATE, Boolean.TRUE);
        dsa_private_class.addItem(PKCS11Object.TOKEN, Boolean.FALSE);
        dsa_private_class.addItem(PKCS11Object.SENSITIVE, Boolean.FALSE);
        dsa_private_class.addItem(PKCS11Object.SIGN, Boolean.TRUE);
    }
    
    /**
     * 0x47 is 71 = 3 | 4 | 64: any operation, public key, DSA.
     */
    private static final Integer dsa_public_key = new Integer(0x00000047);
    private static final AttributesItem dsa_public_class = new AttributesItem(dsa_public_key);
    static {
        dsa_public_class.addItem(PKCS11Object.PRIVATE, Boolean.FALSE);
        dsa_public_class.addItem(PKCS11Object.TOKEN, Boolean.FALSE);
        dsa_public_class.addItem(PKCS11Object.VERIFY, Boolean.TRUE);
    }
    
    /**
     * 0x2b is 43 = 3 | 8 | 32: any operation, private key, RSA.
     */
    private static final Integer rsa_private_key = new Integer(0x0000002b);
    private static final AttributesItem rsa_private_class = new AttributesItem(rsa_private_key);
    static {
        rsa_private_class.addItem(PKCS11Object.PRIVATE, Boolean.TRUE);
        rsa_private_class.addItem(PKCS11Object.TOKEN, Boolean.FALSE);
        rsa_private_class.addItem(PKCS11Object.SENSITIVE, Boolean.FALSE);
        rsa_private_class.addItem(PKCS11Object.DECRYPT, Boolean.TRUE);
        rsa_private_class.addItem(PKCS11Object.UNWRAP, Boolean.TRUE);
        rsa_private_class.addItem(PKCS11Object.SIGN, Boolean.TRUE);
    }
    
    /**
     * 0x27 is 39 = 3 | 4 | 32: any operation, public key, RSA.
     */
    private static final Integer rsa_public_key = new Integer(0x00000027);
    private static final AttributesItem rsa_public_class = new AttributesItem(rsa_public_key);
    static {
        rsa_public_class.addItem(PKCS11Object.PRIVATE, Boolean.FALSE);
        rsa_public_class.addItem(PKCS11Object.TOKEN, Boolean.FALSE);
        rsa_public_class.addItem(PKCS11Object.VERIFY, Boolean.TRUE);
        rsa_public_class.addItem(PKCS11Object.ENCRYPT, Boolean.TRUE);
        rsa_public_class.addItem(PKCS11Object.WRAP, Boolean.TRUE);
    }
    
    // Debugging
    private static Debug debug = Debug.getInstance("config");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.Config";

    // General information for provider
    private static String info =
        "IBMPKCS11Impl Provider implements the following:\n"
            + "Signature algorithms               : SHA1withDSA, SHA1withRSA, MD5withRSA, MD2withRSA \n"
            + "Cipher algorithms                  : AES, DES, TripleDES, RSA,\n"
            + "Key (pair) generator               : AES, DSA, RSA, DES, TripleDES\n"
            + "Message digest                     : MD2, MD5, SHA-1\n"
            + "Algorithm parameter generator      : DSA\n"
            + "Algorithm parameter                : AES, DSA, DES, TripleDES\n"
            + "Key factory                        : DSA, RSA\n"
            + "Secret key factory                 : AES, DES, TripleDES\n"
            + "Certificate                        : X.509\n"
            + "Secure random                      : PKCS11DeviceRNG (IBMSecureRandom)\n"
            + "Key store                          : PKCS11IMPLKS\n";

    /**
     * Creates an instance of Config object and parses config file.
     * 
     * @param configFile
     *            String representing name of config file
     */
    Config(String configFile) {
        // This constructor's messages go straight to standard output whenever the "config" debug
        // instance exists. The reader constructor uses debug.entry and debug.exit instead.
        if (debug != null)
            System.out.println("new Config instance");
        
        // Initialize configMap
        configMap.put(NAME, null);
        // Seeding stores these keys with null values. Every later check uses get(...) != null, so
        // a seeded key still counts as unset until a line for it is parsed.
        configMap.put(LIBRARY, null);
        configMap.put(DESCRIPTION, null);
        configMap.put(SLOT, null);
        configMap.put(MECHANISMS, null);

        // Now read config file and assign config values
        if (configFile != null) {
            // Try-with-resources closes the reader even when parse throws. parse also closes it
            // after its loop, and closing an already closed BufferedReader has no effect.
            try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
                // Parse config file
                parse(br);
            } catch (IOException ioe) {
                if (debug != null)
                    System.out.println(ioe.getMessage());
                // Only the message is kept. The caller sees an unchecked RuntimeException and not
                // the IOException type, for example a missing file.
                throw new RuntimeException(ioe.getMessage());
            }
        }
    }

    /**
     * Creates an instance of Config object and parses config file.
     * 
     * @param br
     *            BufferedReader representing input stream to config file.
     */
    Config(BufferedReader br) {
        if (debug != null)
            debug.entry(16384L, className, "Config", br);

        // Initialize configMap
        configMap.put(NAME, null);
        // With a null reader parse is skipped. The name and library requirement is then never
        // enforced, and getLibraryName and getProviderNameSuffix return null.
        configMap.put(LIBRARY, null);
        configMap.put(DESCRIPTION, null);
        configMap.put(SLOT, null);
        configMap.put(MECHANISMS, null);

        // Parse config file
        if (br != null)
            parse(br);
        if (debug != null)
            debug.exit(16384L, className, "Config");
    }

    /**
     * Parses config file. If error, throws RuntimeException since there is no point in continuing if there is an error parsing the config file.
     */
    private void parse(BufferedReader br) {
        if (debug != null)
            debug.entry(16384L, className, "parse", br);
        try {
            // lineNumber counts every physical line, comments and blanks included. The multi-line
            // handlers advance it and return it, so error messages cite the line where the problem
            // is.
            String line = null;
            int lineNumber = 0;
            while ((line = br.readLine()) != null) {
                String trimmedLine = line.trim();
                lineNumber++;
                // Lines that are comments or blank are counted and then skipped. A line is a
                // comment only if "#" is its first non-blank character.
                if (trimmedLine.startsWith("#") || trimmedLine.length() <= 0)
                    continue;
                // Matching uses the lower-cased prefix, so the order of tests matters. For
                // example, "SlotListIndex=1" fails the library, name and description tests and is
                // caught by the SLOT prefix.
                if (trimmedLine.toLowerCase().startsWith(LIBRARY))
                    processSimpleItem(trimmedLine);
                else if (trimmedLine.toLowerCase().startsWith(NAME))
                    processSimpleItem(trimmedLine);
                else if (trimmedLine.toLowerCase().startsWith(DESCRIPTION))
                    processSimpleItem(trimmedLine);
                else if (trimmedLine.toLowerCase().startsWith(SLOT))
                    processSlot(trimmedLine);
                else if (trimmedLine.toLowerCase().startsWith(PUBLICKEYIMPORTONLY))
                    processPublicKeyImportOnly(trimmedLine);
                else if (trimmedLine.toLowerCase().startsWith(TOKENLABEL))
                    processTokenLabel(trimmedLine);
                else if (trimmedLine.toLowerCase().startsWith(ENABLED_MECHANISMS))
                    lineNumber = processMechanism(ENABLED_MECHANISMS, trimmedLine, br, lineNumber);
                else if (trimmedLine.toLowerCase().startsWith(DISABLED_MECHANISMS))
                    lineNumber = processMechanism(DISABLED_MECHANISMS, trimmedLine, br, lineNumber);
                else if (trimmedLine.toLowerCase().startsWith(ATTRIBUTES))
                    lineNumber = processAttributes(trimmedLine, br, lineNumber);
                else {
                    // Any line that does not start with a known keyword stops the whole parse, and
                    // the message quotes the offending text.
                    String errorMsg = "Unexpected attribute found, please check your config file at line "
                            + lineNumber + ": \"" + trimmedLine.trim() + "\"";
                    if (debug != null)
                        System.out.println(errorMsg);
                    throw new ConfigParsingException(errorMsg);
                }
            }

            // The reader is closed here even when the caller passed it to the BufferedReader
            // constructor, so that stream cannot be read again after construction.
            br.close();

            // Name and library are checked only after all lines are read, so a syntax error
            // anywhere in the file is reported before a missing name or library.
            if ((configMap.get(NAME) == null) || (configMap.get(LIBRARY) == null)) {
                String errorMsg = "You must specify a provider name and library in your config file.";
                if (debug != null)
                    System.out.println(errorMsg);
                throw new ConfigParsingException(errorMsg);
            }
        } catch (IOException ioe) {
            if (debug != null)
                System.out.println(ioe.getMessage());
            throw new RuntimeException(ioe.getMessage());
        } catch (ConfigParsingException cpe) {
            // Every ConfigParsingException, including those thrown by the helpers, is rethrown as
            // a RuntimeException with the same message. Callers of the constructors therefore see
            // only unchecked exceptions.
            if (debug != null)
                System.out.println(cpe.getMessage());
            throw new RuntimeException(cpe.getMessage());
        }
    }

    /**
     * Parses and processes set of attributes associated with keys needing to be imported/generated.
     * 
     * @param line
     *            first line of the attributes property
     * @param br
     *            reader positioned after that line
     * @param lineNumber
     *            number of the current line
     * @return number of the last line read
     * @throws IOException
     */
    private int processAttributes(String line, BufferedReader br, int lineNumber) throws IOException, ConfigParsingException {
        // Check if compatibility mode
        if (line.indexOf('(') == -1) {
            // Compatibility form, for example "attributes = compatibility". The text after the
            // first '=' is trimmed and compared without regard to case.
            String[] keyValuePair = line.split("=");
            keyValuePair[1] = keyValuePair[1].trim();
            if (keyValuePair[1].equalsIgnoreCase(COMPATIBILITY)) {
                // Populate attributesMap
                attributesMap.put(des_secret_key, des_secret_class);
                attributesMap.put(des3_secret_key, des3_secret_class);
                attributesMap.put(dsa_private_key, dsa_private_class);
                attributesMap.put(dsa_public_key, dsa_public_class);
                attributesMap.put(rsa_private_key, rsa_private_class);
                attributesMap.put(rsa_public_key, rsa_public_class);
            } else {
                // Any other value after "attributes =" without a parenthesis is rejected. This
                // handler does not read any further lines in that case.
                String errorMsg = "Unexpected attributes value found at line " + lineNumber + ": \""
                    + keyValuePair[1] + "\".  Please see the PKCS#11 Specification for "
                    + "valid format.";
                if (debug != null)
                    System.out.println(errorMsg);
                throw new ConfigParsingException(errorMsg);
            }
        } else {
            // Read through to end bracket (potentially multiple lines)
            StringBuffer fullAttribute = new StringBuffer(line);
            // The loop tests the line it already has, so a block that ends with '}' on its first
            // line reads nothing more. Otherwise it reads until a trimmed line ends with '}'.
            while (!line.endsWith("}")) {
                line = br.readLine();
                // End of file before the closing brace aborts with the text gathered so far.
                if (line == null) {
                    throw new ConfigParsingException("Invalid attribute "
                            + fullAttribute);
                }
                line = line.trim();
                lineNumber++;
                // Comments and blanks inside the block are counted but not appended.
                if (line.startsWith("#") || line.length() <= 0)
                    continue;
                // Each continuation line is appended trimmed and followed by one space. The first
                // line is appended as given, with no trailing space.
                fullAttribute.append(line);
                fullAttribute.append(' ');
            }

            // Check syntax: attribute = (option, option, option) { item = value item = value ... }
            if (fullAttribute.indexOf("(") < 0 || fullAttribute.indexOf(")") < 0) {
                // The option list is required. Its absence cannot happen on the first line,
                // because the '(' check chose this branch, but the test covers the joined text as
                // a whole.
                throw new ConfigParsingException("Missing \"(\" or \")\" in: "
                        + fullAttribute);
            }
            // The first '=' must fall after the first ')' and before the first '{'. For
            // "attributes(*,CKO_SECRET_KEY,*) = { CKA_TOKEN = false }" that holds. A missing '{'
            // makes indexOf return -1, so the second test fails and the "=" error is raised.
            if (fullAttribute.indexOf("=") <= fullAttribute.indexOf(")")
                    || fullAttribute.indexOf("=") >= fullAttribute.indexOf("{")) {
                throw new ConfigParsingException("Missing \"=\" in: "
                        + fullAttribute);
            }

            // Parse attribute
            String options = fullAttribute.substring(fullAttribute.indexOf("(") + 1, fullAttribute.indexOf(")"));
            // The body is the text between the first '{' and the first '}', trimmed. The options
            // are the text between the first '(' and the first ')'.
            String attributes = fullAttribute.substring(fullAttribute.indexOf("{") + 1, fullAttribute.indexOf("}")).trim();
            String[] optionSplit = options.split(",");
            // Exactly three comma-separated options are required: operation, key class and
            // algorithm. "generate, *" gives two and is rejected.
            if (optionSplit.length != 3) {
                String errorMsg = "Attributes have incorrect format, please check your config file: "
                    + fullAttribute;
                if (debug != null)
                    System.out.println(errorMsg);
                throw new ConfigParsingException(errorMsg);
            } else {
                // Verify that it is found in list and convert to an
                // Integer representation
                String operation = optionSplit[0].trim().toUpperCase();
                String keyType = optionSplit[1].trim().toUpperCase();
                String keyAlgorithm = optionSplit[2].trim().toUpperCase();
                // For example, "generate, CKO_SECRET_KEY, CKK_AES" upper-cases to GENERATE,
                // CKO_SECRET_KEY and CKK_AES. That gives 1 | 16 | 256 = 273, which keys this
                // block.
                Integer optionsVal = getIntRepresentation(operation, keyType, keyAlgorithm);
                
                // Initialize hashMap for this option, this creates optionsVal
                // attributes
                AttributesItem hashMap = new AttributesItem(optionsVal);
                
                // Parse attributes in the braces
                StringTokenizer st = new StringTokenizer(attributes, " \t\n\r\f=");
                // Both whitespace and '=' are delimiters, so "CKA_TOKEN=false" and "CKA_TOKEN =
                // false" each yield two tokens. An odd count means a name without a value, and the
                // block is rejected before any pair is stored.
                if (st.countTokens() % 2 != 0) {
                    throw new ConfigParsingException("Wrong attributes format "
                            + fullAttribute);
                }
                
                // Parse each attribute in this option pair
                while (st.hasMoreTokens()) {
                    // Tokens alternate between name and value. The CKA_ prefix check ignores case,
                    // but the field lookup below uses the name as written, so "cka_token" passes
                    // here and fails at getField.
                    String attributeType = st.nextToken();
                    
                    // Check that attributeType is of valid type
                    if (!attributeType.toUpperCase().startsWith("CKA_")) {
                        String errorMsg = "Unexpected attribute name found: " + attributeType +
                            ". Names must be CKA_xxx constants from the PKCS#11 specification.";
                        if (debug != null)
                            System.out.println(errorMsg);
                        throw new ConfigParsingException(errorMsg);
                    }
                    
                    // Process attribute value
                    String attributeVal = st.nextToken();
                    Object attributeValAsObject = null;
                    try {
                        // Values "true" or "false" in any case become a Boolean, and "null" stores
                        // a null value. Anything else goes through Integer.decode, which accepts
                        // "16", "0x10", "#10" and the octal "020", all giving 16.
                        if (attributeVal.equalsIgnoreCase("true") ||
                                attributeVal.equalsIgnoreCase("false")) {
                            attributeValAsObject = new Boolean(attributeVal);
                        } else if (attributeVal.equalsIgnoreCase("null")) {
                            attributeValAsObject = null;
                        } else {
                            attributeValAsObject = Integer.decode(attributeVal);
                        }
                    } catch (NumberFormatException nfe) {
                        // Decoding failures, such as a word or an empty-looking option, are
                        // reported together with the attribute name.
                        String errorMsg = "Unexpected format found : " + attributeType +
                            " = " + attributeVal + ".\nPlease comment out any "
                            + "empty attribute options and specify values as either boolean, integer "
                            + "in either decimal or hexadecimal form, or as the word null.";
                        if (debug != null)
                            System.out.println(errorMsg);
                        throw new ConfigParsingException(errorMsg);
                    }
                    
                    // Throw out CKA_ from attribute
                    attributeType = attributeType.substring(4);

                    // Now check for corresponding PKCS11Object value
                    try {
                        // The first four characters are dropped first, so "CKA_SENSITIVE" is
                        // looked up as the public static field SENSITIVE on PKCS11Object. It must
                        // hold an Integer, otherwise the catch-all below rethrows with the cast's
                        // message.
                        Integer nameAsInt = (Integer) PKCS11Object.class.getField(attributeType).get(null);
                        hashMap.addItem(nameAsInt, attributeValAsObject);
                    } catch (NoSuchFieldException nsfe) {
                        // A name with the right prefix but no matching PKCS11Object field, for
                        // example a misspelling, ends up here.
                        String errorMsg = "Unexpected attribute name found: " + attributeType + 
                            ". Names must be CKA_xxx constants from the PKCS#11 specification.";
                        if (debug != null)
                            System.out.println(errorMsg);
                        throw new ConfigParsingException(errorMsg);
                    } catch (Exception e) {
                        throw new ConfigParsingException(e.getMessage());
                    }
                }
                
                // Store in global attributesMap
                attributesMap.put((Integer)hashMap.getName(), hashMap);
            }
        }
        // This returns the number of the last line consumed, so parse's count continues correctly
        // after a multi-line block.
        return lineNumber;
    }

    /**
     * Builds the attributesMap key for one parsed option triple. Each word is looked up in its own
     * table, so the error names the field that is wrong. Example: "IMPORT", "CKO_PRIVATE_KEY",
     * "RSA" gives 2 | 8 | 32 = 42.
     */
    private Integer getIntRepresentation(String operation, String keyType, String keyAlgorithm) throws ConfigParsingException {
        Integer operationInt = OPERATIONS.get(operation);
        if (operationInt == null) {
            String errorMsg = "Valid values for operation are generate, import or * "
                    + "to match keys created using either a generate or a create operation.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        }
        Integer keyClassInt = KEYTYPE.get(keyType);
        if (keyClassInt == null) {
            String errorMsg = "Valid values for keytype are CKO_PUBLIC_KEY, CKO_PRIVATE_KEY, CKO_SECRET_KEY "
                    + "or * to match any type of key.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        }
        Integer keyAlgorithmInt = ALGORITHMS.get(keyAlgorithm);
        if (keyAlgorithmInt == null) {
            String errorMsg = "Unexpected key algorithm found: " + keyAlgorithm +
                ". Algorithms must be CKK_xxx constants "
                + "from the PKCS#11 specification or a * "
                + "to match any algorithm.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        }
        // The three ranges do not overlap, so OR keeps each field's bits separate. getAttributes
        // relies on that when it tests whether a query's bits are a subset of a stored key.
        return new Integer(operationInt.intValue() | keyClassInt.intValue() | keyAlgorithmInt.intValue());
    }

    /**
     * Parses out the key/value pair of property and processes it according to rules.
     * 
     * @param line
     *            key/value pair of property
     */
    private void processSimpleItem(String line) {
        // The line is split on every '=', and only element 1 becomes the value, so "library=/a=b"
        // keeps "/a". A line with no '=' has no element 1, and the index throws
        // ArrayIndexOutOfBoundsException, which parse's catch clauses do not cover.
        String[] keyValuePair = line.split("=");
        // The configMap key is the lower-cased text before '=', not the keyword that matched.
        // "Name = x" is stored under "name", but "name2=x" is stored under "name2", and NAME stays
        // unset.
        SimpleItem simpleItem = new SimpleItem(keyValuePair[0].trim().toLowerCase(), keyValuePair[1].trim());
        configMap.put((String)simpleItem.getName(), simpleItem);
    }

    /**
     * Processes slot property.  Must be careful to also check that tokenLabel and slot do not appear in same config file since they 
     * are mutually exclusive.
     * 
     * @param line
     * @throws ConfigParsingException
     */
    private void processSlot(String line) throws ConfigParsingException {
        // A slot line is refused if any earlier slot, slotListIndex or tokenlabel line exists. A
        // second slot line is therefore also an error.
        if (configMap.get(SLOT) != null || configMap.get(TOKENLABEL) != null) {
            String errorMsg = "slot, slotListIndex and tokenlabel are mutually "
                + "exclusive, only provide one at the same time.  "
                + "Please check your config file.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        }
        // slotListIndex is rewritten as a slot line. "slotListIndex = 3" becomes "slot= 3", which
        // processSimpleItem trims to "3" under SLOT. getSlotIndex cannot tell which keyword was
        // used.
        if (line.toLowerCase().startsWith(SLOT_LIST_INDEX)) {
            StringBuffer sb = new StringBuffer(SLOT);
            sb.append('=');
            sb.append(line.split("=")[1]);
            line = sb.toString();
        }
        processSimpleItem(line);
    }
    
    /**
     * Processes publickeyimportonly property.
     */
    private void processPublicKeyImportOnly(String line) throws ConfigParsingException {
        String[] keyValuePair = line.split("=");
        // Only true or false in any case pass. The value is compared after trimming, and anything
        // else, including an empty value, raises the format error.
        if (keyValuePair[1].trim().equalsIgnoreCase("true") ||
                keyValuePair[1].trim().equalsIgnoreCase("false")) {
            // The value is stored lower-cased under the lower-cased key text, so
            // "PublicKeyImportOnly = TRUE" ends up as "publickeyimportonly" mapped to "true".
            SimpleItem si = new SimpleItem(keyValuePair[0].trim().toLowerCase(), keyValuePair[1].trim().toLowerCase());
            configMap.put((String)si.getName(), si);
        } else {
            String errorMsg = "Unexpected format found : " + keyValuePair[0] + " = " + 
                keyValuePair[1] + ".\nPlease specify values as boolean (true, false)";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        }
    }
    
    /**
     * Processes tokenLabel property.  Must be careful to also check that slot and slot list index do not appear in same config
     * file since they are mutually exclusive.
     */
    private void processTokenLabel(String line) throws ConfigParsingException {
        // Only an earlier slot is checked here. The opposite order, tokenlabel before slot, is
        // caught in processSlot. A second tokenlabel line simply replaces the first.
        if (configMap.get(SLOT) == null) {
            processSimpleItem(line);
        } else {
            String errorMsg = "You cannot provide slot or slotListIndex at the "
                    + "same time with token label. Please check your config file.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        }
    }
    
    /**
     * Processes set of enabled/disabled mechanism properties.
     */
    private int processMechanism(String listName, String line, BufferedReader br, int lineNumber) throws ConfigParsingException, IOException {
        // A non-null entry means a list was already stored, so a second list of either kind is
        // rejected. Empty braces "{}" store nothing, so they do not block a later list.
        if (configMap.get(MECHANISMS) != null) {
            String errorMsg = "You cannot provide both enabled and disabled "
                + "mechanisms at the same time.  Please check your config file.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(line);
        // The first line is kept with a trailing space. Each later non-comment line is appended
        // the same way until one ends with '}'.
        sb.append(" ");
        
        while (!line.endsWith("}")) {
            line = br.readLine();
            // End of file leaves line null. The check below then raises the missing-braces error.
            if (line == null)
                break;
            line = line.trim();
            lineNumber++;
            if (line.startsWith("#") || line.length() <= 0)
                continue;
            sb.append(line);
            sb.append(" ");
        }
        
        // Check that line is properly formatted: line = "disabledMechanisms = { value ... }"
        if (line == null) {
            String errorMsg = "Cannot parse the config file in its current format."
                    + "Please check that mechanisms are declared with '{' and '}' arround the value.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ConfigParsingException(errorMsg);
        } else if (sb.indexOf("=") < 0) {
            throw new ConfigParsingException("Missing \"=\" in: "
                    + sb);
        }
        
        // Now parse out mechanisms in { }
        String mechanismValue = sb.substring(sb.indexOf("{") + 1, sb.indexOf("}"));
        // The value is the text between the first '{' and the first '}'. "{}" gives an empty
        // string and nothing is stored, but "{ }" or a brace on its own line gives " ", and an
        // empty list is stored. If '{' is missing, the substring starts at 0 and the keyword
        // itself fails the CKM_ test.
        if (mechanismValue != null && mechanismValue.length() > 0) {
            ListItem list = new ListItem(listName);
            StringTokenizer mechanisms = new StringTokenizer(mechanismValue);
            while (mechanisms.hasMoreTokens()) {
                String mechanism = mechanisms.nextToken();
                // Tokens are split on whitespace, and the CKM_ prefix is case-sensitive. Any other
                // token aborts the parse with the message below.
                if (mechanism.startsWith("CKM_")) {
                    mechanism = mechanism.substring(4);
                    try {
                        // "CKM_RSA_PKCS" becomes the public static field RSA_PKCS on
                        // PKCS11Mechanism, read by reflection. Its Integer value is what the
                        // token's mechanism list is compared against.
                        Integer nameAsInt = (Integer) PKCS11Mechanism.class.getField(mechanism).get(null);
                        list.addItem(nameAsInt);
                    } catch (NoSuchFieldException nsfe) {
                        String errorMsg = "Unexpected mechanism found: " + mechanism + ". "
                                + "Mechanisms must be CKM_xxx and "
                                + "be supported by both the IBMPKCS11Impl "
                                + "provider and PKCS#11 token.";
                        if (debug != null)
                            System.out.println(errorMsg);
                        throw new ConfigParsingException(errorMsg);
                    } catch (Exception e) {
                        // Failures other than a missing field, such as a field that is not an
                        // Integer, are only traced. That mechanism is left out, and parsing goes
                        // on.
                        if (debug != null)
                            debug.text(16384L, className, "processMechanism", e.getMessage());
                    }
                } else {
                    String errorMsg = "Unexpected mechanism found: " + mechanism + ". "
                        + "Mechanisms must be CKM_xxx and "
                        + "be supported by both the IBMPKCS11Impl "
                        + "provider and PKCS#11 token.";
                    if (debug != null)
                        System.out.println(errorMsg);
                    throw new ConfigParsingException(errorMsg);
                }
            }
            // The list is stored under MECHANISMS with listName as its name. getMechanisms and
            // getSupportedServices compare that name to decide whether it enables or disables.
            configMap.put(MECHANISMS, list);
        } // otherwise, empty braces -> allow all algorithms, no need to enter
          // in hashmap
        
        return lineNumber;
    }

    /**
     * Parses out the provider name suffix from the given config file.
     * 
     * @param configFile
     *            String representation of file name
     * @return String representation of name of provider retrieved in property file
     */
    public static String getProviderNameSuffix(String configFile) throws ProviderException {
        // This opens its own reader. Any exception, including a ProviderException from the reader
        // overload, is replaced by a ProviderException that names the file.
        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            return getProviderNameSuffix(br);
        } catch (Exception e) {
            String errorMsg = "Error reading config file: " + configFile + " while trying to retrieve name.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ProviderException(errorMsg);
        }
    }

    /**
     * Parses out the provider name suffix from the given config file stream.
     * 
     * @param br
     *            BufferedReader to stream representing config file
     * @return String representation of name of provider retrieved in property file
     * @exception ProviderException
     */
    public static String getProviderNameSuffix(BufferedReader br) throws ProviderException {
        String providerNameSuffix = null;
        try {
            // Mark and reset return the reader to its start for later reading. If the scan passes
            // 2000 characters before it stops, reset may fail with an IOException, which becomes a
            // ProviderException.
            br.mark(2000); // Only supports 2000 character read ahead limit

            String line = null;
            while ((line = br.readLine()) != null) {
                String trimmedLine = line.trim();
                // The first line whose lower-cased text starts with "name" wins. Its value is the
                // trimmed text between the first and second '='.
                if (trimmedLine.toLowerCase().startsWith(NAME)) {
                    providerNameSuffix = trimmedLine.split("=")[1].trim();
                    break;
                }
            }
            br.reset();
        } catch (IOException e) {
            String errorMsg = "Error reading config file:  while trying to retrieve name.";
            if (debug != null)
                System.out.println(errorMsg);
            throw new ProviderException(errorMsg);
        }
        // If no line matches, providerNameSuffix stays null and string concatenation gives
        // "-null". The instance getProviderNameSuffix returns null in that case.
        return "-" + providerNameSuffix;
    }

    /**
     * Parses out the config file to get the description.
     * 
     * @param configFile
     *            String containing name of config file
     * @return String containing description of provider, or null if it was not in file
     * @exception ProviderException
     */
    public static String getDescription(String configFile) throws ProviderException {
        // With no file, the built-in info text describes the provider. Otherwise the result is the
        // description value from the file, or null if there is none.
        if (configFile == null) {
            return info;
        } else {
            String description = null;
            try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
                description = getDescription(br);
            } catch (Exception e) {
                String errorMsg = "Error reading config file: " + configFile + " while trying to retrieve description.";
                if (debug != null)
                    System.out.println(errorMsg);
                throw new ProviderException(errorMsg);
            }
            return description;
        }
    }

    /**
     * Parses out the config file stream to get the description.
     * 
     * @param br
     * 			BufferedReader to stream representing config file
     * @return String containing description of provider, or null if it was not in file
     * @exception ProviderException
     */
    public static String getDescription(BufferedReader br) throws ProviderException {
        String description = null;
        if (br != null) {
            try {
                // The same 2000-character mark limit as in getProviderNameSuffix applies. A failed
                // reset becomes a ProviderException.
                br.mark(2000); // Only supports 2000 character read ahead limit

                String line = null;
                while ((line = br.readLine()) != null) {
                    String trimmedLine = line.trim();
                    // The first line whose lower-cased text starts with "description" supplies the
                    // value, taken from between the first and second '='.
                    if (trimmedLine.toLowerCase().startsWith(DESCRIPTION)) {
                        description = trimmedLine.split("=")[1].trim();
                        break;
                    }
                }
                br.reset();
            } catch (IOException e) {
                String errorMsg = "Error reading config file:  while trying to retrieve description.";
                if (debug != null)
                    System.out.println(errorMsg);
                throw new ProviderException(errorMsg);
            }
        } else {
            // A null reader gets the built-in info text, the same as a null file name in the
            // String overload.
            description = info;
        }
        return description;
    }
    
    /**
     * Gets the library name.
     * 
     * @return String containing native library name.
     */
    public String getLibraryName() {
        String library = null;
        // The seeded null value and a missing key both come back as null here, so the result is
        // null until a library line is parsed.
        Item li = configMap.get(LIBRARY);
        if (li != null) {
            library = (String)li.getValue();
        }
        return library;
    }
    
    /**
     * Gets the provider name suffix.
     * 
     * @return String containing provider name suffix
     */
    public String getProviderNameSuffix() {
        String name = null;
        // The value gets the same leading dash as the static version, but this returns null when
        // no name was parsed.
        Item ni = configMap.get(NAME);
        if (ni != null)
            name = "-" + (String) ni.getValue();
        return name;
    }
    
    /**
     * Gets the provider description.
     * 
     * @return String containing provider description
     */
    public String getDescription() {
        // The built-in info text is the fallback. The static reader version instead returns null
        // when the file has no description.
        String description = info;
        Item di = configMap.get(DESCRIPTION);
        if (di != null)
            description = (String) di.getValue();
        return description;
    }
    
    /**
     * Gets the slot index, defaulting to 0 if value not found in config file.
     * 
     * @return int representing the slot index, or 0
     */
    public int getSlotIndex() {
        int slot = 0;
        Item si = configMap.get(SLOT);
        // The stored text is parsed only here. "3" gives 3, and text that is not a number throws
        // NumberFormatException at this call, not during parsing. With neither keyword set, the
        // result is 0.
        if (si != null)
            slot = new Integer((String)si.getValue());
        return slot;
    }
    
    /**
     * Gets the tokenLabel, if one is set.
     * 
     * @return String representing the label, or null
     */
    public String getTokenLabel() {
        String tokenLabel = null;
        Item ti = configMap.get(TOKENLABEL);
        // Holds only when a tokenlabel line was parsed. processSlot and processTokenLabel stop it
        // from coexisting with a slot.
        if (ti != null)
            tokenLabel = (String)ti.getValue();
        return tokenLabel;
    }
    
    /**
     * Gets the publicKeyImportOnly property.
     * 
     * @return boolean representing property value, default is false
     */
    public boolean getPublicKeyImportOnly() {
    	boolean importOnly = false;
        Item poi = configMap.get(PUBLICKEYIMPORTONLY);
        // With no line the result is false. Otherwise the stored "true" or "false" is converted
        // back to a boolean.
        if (poi != null)
        	importOnly = new Boolean((String)poi.getValue());
        return importOnly;
    }
    
    /**
     * Gets ArrayList containing enabled mechanisms, if there are any.
     * 
     * @return ArrayList containing enabled mechanisms, or null if there are none
     */
    public ArrayList<Integer> getEnabledMechanisms() {
        // Returns null when disabledmechanisms was configured instead, when no list was given, or
        // for "{}".
        return getMechanisms(true);
    }
    
    /**
     * Gets ArrayList containing disabled mechanisms, if there are any.
     * 
     * @return ArrayList containing disabled mechanisms, or null if there are none
     */
    public ArrayList<Integer> getDisabledMechanisms() {
        return getMechanisms(false);
    }
    
    /**
     * Gets enabled or disabled mechanisms, if there are any.
     * 
     * @param wantEnabled
     * 			True if want enabled mechanisms, false if want disabled mechanisms
     */
    private ArrayList<Integer> getMechanisms(boolean wantEnabled) {
        ArrayList mechanisms = null;
        Item esi = configMap.get(MECHANISMS);
        if (esi != null) {
            // Only the kind that was configured is returned. Asking for the other kind, for
            // example enabled when the file had disabledmechanisms, gives null.
            if ((esi.getName().equals(ENABLED_MECHANISMS) && wantEnabled) 
                    || (esi.getName().equals(DISABLED_MECHANISMS) && !wantEnabled))
                mechanisms = (ArrayList) esi.getValue();
        }
        return mechanisms;
    }

    /**
     * Gets the attributes of generated or imported keys to use for the PKCS#11 generate and/or create operations.
     * Only key attributes found in config file are returned, so this method can get hit multiple times if multiple
     * key types with these attributes are created.  (Ex. The session template passed when generating a DES key is going to be different
     * from a DES3 key.)
     * 
     * @param operation
     *            String representation of operation type, either GENERATE or IMPORT
     * @param keyType
     *            Integer representation of keyType, see {@link PKCS11Object} for more values
     * @param keyAlgorithm
     *            Integer representation of algorithm, see {@link PKCS11Object} for more values
     * @return HashMap containing attributes to apply to this key
     */
    public HashMap<Integer, Object> getAttributes(String operation, Integer keyType, Integer keyAlgorithm) {
        // A fresh map is built on every call, and an empty one is returned if no template matches.
        HashMap<Integer, Object> attributes = new HashMap<Integer, Object>();
        
        // Get strings to look up Integer equivalent in OPERATIONS, KEYTYPE and ALGORITHMS
        String operationLookup = (operation == null) ? "*" : operation.toUpperCase();
        // A null key class or algorithm becomes "*", which sets every bit of that range. Only
        // templates written with "*" in that position can then match.
        String keyTypeLookup = (keyType == null) ? "*" : PKCS11Object.classToString(keyType);
        String algLookup = (keyAlgorithm == null) ? "*" : PKCS11Object.keyToString(keyAlgorithm);
        
        // Now convert operationType, keyType and keyAlgorithm to the int representation
        Integer operationInt = OPERATIONS.get(operationLookup);
        Integer keyTypeInt = KEYTYPE.get(keyTypeLookup);
        Integer keyAlgorithmInt = ALGORITHMS.get(algLookup);
        // An operation other than GENERATE, IMPORT or "*", or a name that the PKCS11Object string
        // lookups return but that is missing from the tables, raises an unchecked exception.
        if (operationInt == null || keyTypeInt == null || keyAlgorithmInt == null)
            throw new RuntimeException("Invalid arguments: " + operationLookup + "," + keyTypeLookup + "," + algLookup);
        
        // Get the only constructed value that you care about
        Integer optionInt = new Integer(operationInt.intValue() 
                | keyTypeInt.intValue() 
                | keyAlgorithmInt.intValue());
        
        // Now search through each of the options.  Note it is iterating in order of how keys were originally put in, NOT in hashcode order.
        // Also note that it does NOT break when a matching option is found because there may be other, less specific options that can be
        // added to attributes.  For example, you want "*,CKO_SECRET_KEY,DES3" from the generic understanding that these three things go together,
        // but you may also want specific overriding to this general policy such as "GENERATE,*,CKK_DES3" and "*,*,CKK_DES3".
        for (Map.Entry<Integer, AttributesItem> pairs : attributesMap.entrySet()) {
            // A template applies when every bit of the query is also set in its key. Example:
            // query GENERATE, SECRET_KEY, AES = 273 matches a "generate, CKO_SECRET_KEY, CKK_AES"
            // key 273 and a "*,*,*" key -1. It does not match "import, *, *" = 2 | 28 | -32, whose
            // bit 0 is clear.
            int key = pairs.getKey();
            // Must check for subset because of the *s.
            if (optionInt == (optionInt & key)) {
                // Found a key in hashmap that we want to apply to attributes template
                // Add these attributes into attributes hashmap
                HashMap<Integer, Object> sectionAttributes = (HashMap<Integer, Object>) pairs.getValue().getValue();
                // Templates are merged in file order, and put overwrites. If "*,*,*" sets
                // CKA_TOKEN false and a later AES generate block sets it true, an AES generate
                // request gets true, so more specific blocks should come later.
                for (Map.Entry<Integer, Object> attribute : sectionAttributes.entrySet()) {
                    // Now add into attributes object
                    attributes.put(attribute.getKey(), attribute.getValue());
                }
            }
        }
        return attributes;
    }
    
    /**
     * Gets the supported services set according to the configured properties and the mechanisms available from the PKCS#11 token.
     * 
     * @param mechList
     * 		  Array of int representation of mechanisms the token supports.
     * @return SupportService[] corresponding to the properties configured and the mechanisms the token actually supports
     */
    public SupportedServices[] getSupportedServices(int[] mechList) {
        
        // Get mechanisms list from PKCS11
        ArrayList a = convertToArrayList(mechList);
        
        // Filter according to enabled/disabled mechanisms in configMap
        ListItem mechItem = (ListItem)configMap.get(MECHANISMS);
        // With no list, or with "{}", every mechanism the token reports is kept.
        if (mechItem != null) {
            // For an enabled list, entries the token lacks are removed from the configured list
            // through its iterator, and that list becomes the result, in file order. Example:
            // token {A,B,C} with enabled {B,D} gives [B]. With disabled {B} it gives [A,C].
            ArrayList l = (ArrayList)mechItem.getValue();
            
            // Remove mechs according to configuration property
            if (mechItem.getName().equals(ENABLED_MECHANISMS)) {
                // Then only mechanisms from l that are in a should remain
                // l = a intersect l
                Iterator i = l.iterator();
                while (i.hasNext()) {
                    Object lItem = i.next();
                    if (!a.contains(lItem)) {
                        i.remove();
                    }
                }
                
                // set l as service list
                a = l;
            } else {
                // Remove intersection of l from a.
                Iterator i = a.iterator();
                // For a disabled list, matching entries are removed from the copy built from
                // mechList, keeping the token's order.
                while (i.hasNext()) {
                    Object aItem = i.next();
                    if (l.contains(aItem)) {
                        i.remove();
                    }
                }
            }
        } // Otherwise, allow all mechanisms that PKCS#11 token supports.
        
        // Create HashSet of SupportedServices based on list of configured Mechanisms
        return (SupportedServices[]) getSupportedServicesList(a).toArray(new SupportedServices[0]);
    }
    
    /**
     * @param mechList
     * 			List of mechanism types
     * @return HashSet containing set of Supported Services supported by this provider.
     */
    private HashSet<SupportedServices> getSupportedServicesList(ArrayList<Integer> mechList) {
        // The result is a HashSet, so the array built from it in getSupportedServices has no
        // defined order.
        HashSet<SupportedServices> services = new HashSet<SupportedServices>();
        
        // Flags record which digests and signature mechanisms the token offers, so that single-part
        // signature services can be added below where the combined mechanism is missing.
        boolean dsaSSL = false;
        // These flags record which digest, raw signature and combined signature mechanisms
        // survived filtering. The fallback block after the loop reads them.
        boolean rsaSSL = false;
        boolean md2 = false;
        boolean md5 = false;
        boolean sha = false;
        boolean dsa = false;
        boolean md2rsa = false;
        boolean md5rsa = false;
        boolean shardsa = false;
        
        // Each mechanism is handled on its own. Every service records the mechanism that produced
        // it via ii.intValue(), and unknown mechanisms reach the default case and add nothing.
        Iterator itt = mechList.iterator();
        while (itt.hasNext()) {
            Integer ii = (Integer)itt.next();
            if (debug != null)
                debug.text(16384L, className, "Init", "Mechanism: " + ii.toString());
            switch (ii.intValue()) {
            // RSA key pair generation yields both a KeyPairGenerator and a KeyFactory, each with
            // its own alias list.
            case PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN:
                services.add(new SupportedServices(
                        "KeyPairGenerator", "RSA", 
                        "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyPairGenerator", 
                        new String[] { "OID.1.2.5.8.1.1", "1.2.5.8.1.1" }, ii.intValue()));
                services.add(new SupportedServices(
                        "KeyFactory", "RSA", 
                        "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyFactory", 
                        new String[] {"OID.1.2.5.8.1.1", "1.2.5.8.1.1", "OID.1.2.840.113549.1.1.1", "1.2.840.113549.1.1.1"}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.RSA_PKCS:
                // Raw RSA_PKCS is the precondition for every single-part RSA signature fallback
                // below.
                rsaSSL = true;
                services.add(new SupportedServices(
                        "Signature", "RSAforSSL", 
                        "com.ibm.crypto.pkcs11impl.provider.PKCS11SSLHashingwithRSA", null, ii.intValue()));
                break;
            case PKCS11Mechanism.RSA_X_509:
                services.add(new SupportedServices(
                        "Cipher", "RSA", "com.ibm.crypto.pkcs11impl.provider.RSACipher", 
                        new String[] {"RSAforSSL", "RSA/SSL/PKCS1Padding"}, ii.intValue()));
                break;
            case PKCS11Mechanism.MD2_RSA_PKCS:
                md2rsa = true;
                services.add(new SupportedServices(
                        "Signature", "MD2withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"PKCS11MD2withRSA", "MD2/RSA", "OID.1.2.840.113549.1.1.2", "1.2.840.113549.1.1.2",
                        		"OID.1.3.14.3.2.24", "1.3.14.3.2.24"}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.MD5_RSA_PKCS:
                md5rsa = true;
                services.add(new SupportedServices(
                        "Signature", "MD5withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"PKCS11MD5withRSA", "MD5/RSA", "OID.1.2.840.113549.1.1.4", "1.2.840.113549.1.1.4",
                        		"OID.1.3.14.3.2.25", "1.3.14.3.2.25"}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.SHA1_RSA_PKCS:
                // shardsa is set by this case and by the SHA-256, SHA-384 and SHA-512 RSA cases.
                // Any of them present suppresses the SHA1withRSA fallback.
                shardsa = true;
                services.add(new SupportedServices(
                        "Signature", "SHA1withRSA", 
                        "com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"PKCS11SHA1withRSA", "SHA-1withRSA", "SHA-1/RSA", 
                        		"SHA1/RSA", "SHA/RSA", "SHAwithRSA", "RSA", 
                        		"OID.1.3.14.3.2.26", "1.3.14.3.2.26",
                        		"OID.1.2.840.113549.1.1.5", "1.2.840.113549.1.1.5"
                        	}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.DSA_KEY_PAIR_GEN:
                services.add(new SupportedServices(
                        "KeyPairGenerator", "DSA", "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyPairGenerator", 
                        new String[] {"OID.1.2.840.10040.4.1", "1.2.840.10040.4.1", "OID.1.3.14.3.2.12", "1.3.14.3.2.12"}, 
                        ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameterGenerator", "DSA", "com.ibm.crypto.pkcs11impl.provider.DSAParameterGenerator", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameters", "DSA", "com.ibm.crypto.pkcs11impl.provider.DSAParameters", 
                        new String[] {"1.3.14.3.2.12", "1.2.840.10040.4.1"}, ii.intValue()));
                services.add(new SupportedServices(
                        "KeyFactory", "DSA", "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyFactory", 
                        new String[] {"OID.1.3.14.3.2.12", "1.3.14.3.2.12","OID.1.2.840.10040.4.1", "1.2.840.10040.4.1"}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.DSA:
                // Raw DSA is the precondition for the SHA1withDSA single-part fallback.
                dsaSSL = true;
                services.add(new SupportedServices(
                        "Signature", "DSAforSSL", 
                        "com.ibm.crypto.pkcs11impl.provider.PKCS11SSLHashingwithDSA", null, ii.intValue()));
                break;
            case PKCS11Mechanism.DSA_SHA1:
                // When DSA_SHA1 is present, the fallback that registers SHA1withDSA under raw DSA
                // is skipped.
                dsa = true;
                services.add(new SupportedServices(
                        "Signature", "SHA1withDSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"PKCS11SHA1withDSA", "SHA-1withDSA", "SHA-1/DSA", "SHA1/DSA", "SHA/DSA", 
                        		"SHAwithDSA", "DSAwithSHA1", "DSA", "DSS", "OID.1.3.14.3.2.13", "1.3.14.3.2.13",
                                "OID.1.2.840.10040.4.3", "1.2.840.10040.4.3", "OID.1.3.14.3.2.27", "1.3.14.3.2.27"
                        	}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.DH_PKCS_KEY_PAIR_GEN:
                services.add(new SupportedServices(
                        "KeyPairGenerator", "DH", "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyPairGenerator",
                        null, ii.intValue()));
                // fall through: also add the DH parameter services
            case PKCS11Mechanism.DH_PKCS_PARAMETER_GEN:
                services.add(new SupportedServices(
                        "AlgorithmParameterGenerator", "DH", "com.ibm.crypto.pkcs11impl.provider.DHPKCS11ParameterGenerator", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameters", "DH", "com.ibm.crypto.pkcs11impl.provider.DHPKCS11Parameters", null, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.DH_PKCS_DERIVE:
                services.add(new SupportedServices(
                        "KeyAgreement", "DH", "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyAgreement", 
                        new String[] {"OID.1.2.840.113549.1.3.1", "1.2.840.113549.1.3.1"}, ii.intValue()));
                services.add(new SupportedServices(
                        "KeyFactory", "DH", "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyFactory", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA256_RSA_PKCS:
                shardsa = true;
                services.add(new SupportedServices(
                        "Signature", "SHA256withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"SHA256withRSA", "SHA2withRSA", "SHA-256withRSA", "SHA-256/RSA", "SHA256/RSA",
                        		"OID.1.2.840.113549.1.1.11", "1.2.840.113549.1.1.11"}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.SHA384_RSA_PKCS:
                shardsa = true;
                services.add(new SupportedServices(
                        "Signature", "SHA384withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"SHA384withRSA", "SHA3withRSA", "SHA-384withRSA", "SHA-384/RSA", "SHA384/RSA",
                        		"OID.1.2.840.113549.1.1.12", "1.2.840.113549.1.1.12"}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.SHA512_RSA_PKCS:
                shardsa = true;
                services.add(new SupportedServices(
                        "Signature", "SHA512withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"SHA5withRSA", "SHA512withRSA", "SHA-512withRSA", "SHA-512/RSA", "SHA512/RSA",
                        		"OID.1.2.840.113549.1.1.13", "1.2.840.113549.1.1.13"}, 
                        ii.intValue()));
                break;
            case PKCS11Mechanism.RC4_KEY_GEN:
                services.add(new SupportedServices(
                        "KeyGenerator", "RC4", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator", 
                        new String[] {"ARCFOUR"}, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "RC4", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", 
                        new String[] {"ARCFOUR"}, ii.intValue()));
                break;
            case PKCS11Mechanism.RC4:
                services.add(new SupportedServices(
                        "Cipher", "RC4", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher", 
                        new String[] {"ARCFOUR"}, ii.intValue()));
                break;
            // **************** GENERAL PKCS11 KEY GENERATOR **************** //
            case PKCS11Mechanism.DES_KEY_GEN:
                services.add(new SupportedServices(
                        "KeyGenerator", "DES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameters", "DES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "DES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", 
                        null, ii.intValue()));
                break;
            // ECB, CBC and CBC_PAD each add a "DES" Cipher service that differs only in the
            // recorded mechanism.
            case PKCS11Mechanism.DES_ECB:
            case PKCS11Mechanism.DES_CBC:
            case PKCS11Mechanism.DES_CBC_PAD:
                services.add(new SupportedServices(
                        "Cipher", "DES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.DES3_KEY_GEN:
                services.add(new SupportedServices(
                        "KeyGenerator", "DESede", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator", 
                        new String[] {"TripleDES", "3DES"}, ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameters", "DESede", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters", 
                        new String[] {"TripleDES", "3DES"}, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "DESede", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", 
                        new String[] {"TripleDES", "3DES"}, ii.intValue()));
                break;
            case PKCS11Mechanism.DES3_ECB:
            case PKCS11Mechanism.DES3_CBC:
            case PKCS11Mechanism.DES3_CBC_PAD:
                services.add(new SupportedServices(
                        "Cipher", "DESede", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher", 
                        new String[] {"TripleDES", "3DES"}, ii.intValue()));
                break;
            case PKCS11Mechanism.MD2:
                md2 = true;
                services.add(new SupportedServices(
                        "MessageDigest", "MD2", "com.ibm.crypto.pkcs11impl.provider.GeneralHashing", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.MD5:
                md5 = true;
                services.add(new SupportedServices(
                        "MessageDigest", "MD5", "com.ibm.crypto.pkcs11impl.provider.GeneralHashing", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.MD5_HMAC:
                services.add(new SupportedServices(
                        "Mac", "HmacMD5", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA_1:
                // sha is set by this case and by SHA-256, SHA-384 and SHA-512, so any SHA digest
                // satisfies the fallback tests below.
                sha = true;
                services.add(new SupportedServices(
                        "MessageDigest", "SHA", "com.ibm.crypto.pkcs11impl.provider.GeneralHashing", 
                        new String[] {"SHA-1", "SHA1"}, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA_1_HMAC:
                services.add(new SupportedServices(
                        "Mac", "HmacSHA1", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac", 
                        new String[] {"HmacSHA-1"}, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA256:
                sha = true;
                services.add(new SupportedServices(
                        "MessageDigest", "SHA-256", "com.ibm.crypto.pkcs11impl.provider.GeneralHashing", 
                        new String[] {"SHA-2", "SHA-256", "SHA256"}, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA256_HMAC:
                services.add(new SupportedServices(
                        "Mac", "HmacSHA256", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA384:
                sha = true;
                services.add(new SupportedServices(
                        "MessageDigest", "SHA-384", "com.ibm.crypto.pkcs11impl.provider.GeneralHashing", 
                        new String[] {"SHA-3", "SHA-384", "SHA384"}, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA384_HMAC:
                services.add(new SupportedServices(
                        "Mac", "HmacSHA384", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA512:
                sha = true;
                services.add(new SupportedServices(
                        "MessageDigest", "SHA-512", "com.ibm.crypto.pkcs11impl.provider.GeneralHashing", 
                        new String[] {"SHA-5", "SHA-512", "SHA512"}, ii.intValue()));
                break;
            case PKCS11Mechanism.SHA512_HMAC:
                services.add(new SupportedServices(
                        "Mac", "HmacSHA512", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.GENERIC_SECRET_KEY_GEN:
                services.add(new SupportedServices(
                        "KeyGenerator", "Generic", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "Generic", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "Mac", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", 
                        null, ii.intValue()));
                break;
            // The SSL3 and TLS pre-master generators both map to the same pair of services, each
            // recording its own mechanism.
            case PKCS11Mechanism.SSL3_PRE_MASTER_KEY_GEN:
            case PKCS11Mechanism.TLS_PRE_MASTER_KEY_GEN:
                services.add(new SupportedServices(
                        "KeyGenerator", "IBMTlsRsaPremasterSecret", 
                        "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsRsaPremasterSecretGenerator", null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "TlsRsaPremasterSecret",
                        "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", null, ii.intValue()));
                break;
            case PKCS11Mechanism.SSL3_MASTER_KEY_DERIVE:
            case PKCS11Mechanism.SSL3_MASTER_KEY_DERIVE_DH:
            case PKCS11Mechanism.TLS_MASTER_KEY_DERIVE:
            case PKCS11Mechanism.TLS_MASTER_KEY_DERIVE_DH:
                services.add(new SupportedServices(
                        "KeyGenerator", "IBMTlsMasterSecret", 
                        "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsMasterSecretGenerator", null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "TlsMasterSecret",
                        "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", null, ii.intValue()));
                break;
            case PKCS11Mechanism.SSL3_KEY_AND_MAC_DERIVE:
            case PKCS11Mechanism.TLS_KEY_AND_MAC_DERIVE:
                services.add(new SupportedServices(
                        "KeyGenerator", "IBMTlsKeyMaterial", 
                        "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsKeyMaterialGenerator", null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "MAC", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.TLS_PRF:
                services.add(new SupportedServices(
                        "KeyGenerator", "IBMTlsPrf", "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsPrfGenerator", null, ii.intValue()));
                break;
            case PKCS11Mechanism.EC_KEY_PAIR_GEN:
                // EC AlgorithmParameters is added here and again by the ECDSA and ECDH1_DERIVE
                // cases, each time with a different recorded mechanism.
                services.add(new SupportedServices(
                        "AlgorithmParameters", "EC","com.ibm.security.ec.ECParameters", 
                        new String[] {"1.2.840.10045.2.1"}, ii.intValue()));
                services.add(new SupportedServices(
                        "KeyPairGenerator", "EC","com.ibm.crypto.pkcs11impl.provider.ECPKCS11KeyPairGenerator", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.ECDSA:
                services.add(new SupportedServices(
                        "AlgorithmParameters", "EC","com.ibm.security.ec.ECParameters", 
                        new String[] {"1.2.840.10045.2.1"}, ii.intValue()));
                services.add(new SupportedServices(
                        "KeyFactory", "EC","com.ibm.crypto.pkcs11impl.provider.PKCS11ECKeyFactory", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "Signature", "NONEwithECDSA","com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "Signature", "SHA1withECDSA","com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"ECDSA"}, ii.intValue()));
                services.add(new SupportedServices(
                        "Signature", "SHA256withECDSA","com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "Signature", "SHA384withECDSA","com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "Signature", "SHA512withECDSA","com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.ECDSA_SHA1:
                // Just in case someone only has this in their list....
                services.add(new SupportedServices(
                        "Signature", "SHA1withECDSA","com.ibm.crypto.pkcs11impl.provider.GeneralSignature", 
                        new String[] {"ECDSA"}, ii.intValue()));
                break;
            case PKCS11Mechanism.ECDH1_DERIVE:
                services.add(new SupportedServices(
                        "KeyAgreement", "ECDH", "com.ibm.crypto.pkcs11impl.provider.ECDHPKCS11KeyAgreement", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameters", "EC","com.ibm.security.ec.ECParameters", 
                        new String[] {"1.2.840.10045.2.1"}, ii.intValue()));
                services.add(new SupportedServices(
                "KeyFactory", "ECDH", "com.ibm.crypto.pkcs11impl.provider.PKCS11ECKeyFactory", 
                null, ii.intValue()));
                break;
            case PKCS11Mechanism.AES_KEY_GEN:
                services.add(new SupportedServices(
                        "KeyGenerator", "AES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameters", "AES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "AES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.AES_ECB:
            case PKCS11Mechanism.AES_CBC:
            case PKCS11Mechanism.AES_CBC_PAD:
                services.add(new SupportedServices(
                        "Cipher", "AES", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.BLOWFISH_KEY_GEN:
                services.add(new SupportedServices(
                        "KeyGenerator", "Blowfish", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "AlgorithmParameters", "Blowfish", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters", 
                        null, ii.intValue()));
                services.add(new SupportedServices(
                        "SecretKeyFactory", "Blowfish", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory", 
                        null, ii.intValue()));
                break;
            case PKCS11Mechanism.BLOWFISH_CBC:
                services.add(new SupportedServices(
                        "Cipher", "Blowfish", "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher", 
                        null, ii.intValue()));
                break;
            default:
                break;
            }
        }
        
        // *********** CHECK SIG and MD OPTIMIZATION **********
        if ((!md2rsa) && rsaSSL && md2) {
            // With CKM_RSA_PKCS and MD2 present but no combined MD2 RSA mechanism, a single-part
            // class is registered instead, under MD2_RSA_PKCS of the combined case.
            services.add(new SupportedServices(
                    "Signature", "MD2withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA", 
                    new String[] {"PKCS11MD2withRSA", "MD2/RSA", "OID.1.2.840.113549.1.1.2", "1.2.840.113549.1.1.2",
                    		"OID.1.3.14.3.2.24", "1.3.14.3.2.24"
                    	}, PKCS11Mechanism.MD2_RSA_PKCS));
        }
        // This mirrors the MD2 case: RSA_PKCS and MD5 present but no MD5_RSA_PKCS registers
        // GeneralSignatureSingleRSA under MD5_RSA_PKCS.
        if ((!md5rsa) && rsaSSL && md5) {
            services.add(new SupportedServices(
                    "Signature", "MD5withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA", 
                    new String[] {"PKCS11MD5withRSA", "MD5/RSA", "OID.1.2.840.113549.1.1.4", "1.2.840.113549.1.1.4",
                            "OID.1.3.14.3.2.25", "1.3.14.3.2.25"
                    	}, PKCS11Mechanism.MD5_RSA_PKCS));
        }
        // This requires raw RSA and some SHA digest, and is skipped when any combined SHA RSA
        // signature was found.
        if ((!shardsa) && rsaSSL && sha) {
            services.add(new SupportedServices(
                    "Signature", "SHA1withRSA", "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA", 
                    new String[] {"PKCS11SHA1withRSA", "SHA-1withRSA", "SHA-1/RSA", "SHA1/RSA", "SHA/RSA", 
                    		"SHAwithRSA", "RSA", "OID.1.3.14.3.2.26", "1.3.14.3.2.26",
                            "OID.1.2.840.113549.1.1.5", "1.2.840.113549.1.1.5"
                    	}, PKCS11Mechanism.SHA1_RSA_PKCS));
        }
        // Registered under CKM_DSA, not CKM_DSA_SHA1.
        if ((!dsa) && dsaSSL && sha) {
            // The conditions are that DSA_SHA1 is absent and both raw DSA and a SHA digest are
            // present.
            services.add(new SupportedServices(
                    "Signature", "SHA1withDSA", "com.ibm.crypto.pkcs11impl.provider.PKCS11SHA1withDSASingle", 
                    new String[] {"PKCS11SHA1withDSA", "SHA-1withDSA", "SHA-1/DSA", "SHA1/DSA", "SHA/DSA", "SHAwithDSA", 
                    		"DSAwithSHA1", "DSA", "DSS", "OID.1.3.14.3.2.13", "1.3.14.3.2.13",
                            "OID.1.2.840.10040.4.3", "1.2.840.10040.4.3", "OID.1.3.14.3.2.27", "1.3.14.3.2.27"
                    	}, PKCS11Mechanism.DSA));
        }
        
        // Now add other services: random number generation, certificate factory and key store
        services.add(new SupportedServices(
                "SecureRandom", "IBMSecureRandom", "com.ibm.crypto.pkcs11impl.provider.SecureRandom", 
                new String[] {"PKCS11DeviceRNG"}, -1));
        
        // These three services use mechanism -1. They are added regardless of the token's list or
        // the enabled and disabled filter.
        services.add(new SupportedServices(
                "CertificateFactory", "X509", "com.ibm.crypto.pkcs11impl.provider.X509Factory", 
                new String[] {"X.509"}, -1));
        
        services.add(new SupportedServices(
                "KeyStore", "PKCS11IMPLKS", "com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore", 
                null, -1));
        
        // The set holds the services of every surviving mechanism plus any fallbacks, and always
        // the three fixed services.
        return services;
    }
    
    /**
     * Converts an int[] to an ArrayList.
     * 
     * @param ints
     *            int[]
     * @return ArrayList
     */
    private ArrayList<Integer> convertToArrayList(int[] ints) {
        int length = ints.length;
        // Each int is boxed so that contains and remove in getSupportedServices compare by Integer
        // value against the configured list.
        ArrayList<Integer> a = new ArrayList<Integer>(length);
        for (int i = 0; i < length; i++)
            a.add(new Integer(ints[i]));
        return a;
    }

    /**
     * Main test method.
     */
    public static void main(String args[]) {
        // Every test step takes the config path from args[0], and any exception, including a parse
        // failure, is printed rather than rethrown.
        try {
            // Test config properties
            String suffix = Config.getProviderNameSuffix(args[0]);
            String desc = Config.getDescription(args[0]);
            System.out.println("Testing the static methods");
            System.out.println(suffix + " " + desc);
            System.out.println("****************************");
            System.out.println("Testing the object methods");
            // This full parse throws if the file lacks a name or library line, even though the
            // static reads above succeeded.
            Config parse = new Config(args[0]);
            System.out.println("library = " + parse.getLibraryName());
            System.out.println("name = " + parse.getProviderNameSuffix());
            System.out.println("description = " + parse.getDescription());
            System.out.println("tokenlabel = " + parse.getTokenLabel());
            System.out.println("slot = " + parse.getSlotIndex());

            // Print out disabled Mechanisms
            ArrayList a = parse.getDisabledMechanisms();
            if (a != null) {
                System.out.print("disabledMechanisms = ");
                for (int i = 0; i < a.size(); i++) {
                    String type = PKCS11Mechanism.typeToString((Integer)a.get(i));
                    System.out.print(type + ", ");
                }
                System.out.println("");
            }
            // Print out enabled Mechanisms
            a = parse.getEnabledMechanisms();
            if (a != null) {
                System.out.print("enabledMechanisms = ");
                for (int i = 0; i < a.size(); i++) {
                    String type = PKCS11Mechanism.typeToString((Integer)a.get(i));
                    System.out.print(type + ", ");
                }
                System.out.println("");
            }
            // The call asks which attributes a generated AES secret key would get from this file's
            // templates.
            HashMap a2 = parse.getAttributes("GENERATE", 
                PKCS11Object.SECRET_KEY, 
                PKCS11Object.AES);
            System.out.print("Attributes = ");
            Iterator it = a2.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String type = PKCS11Object.typeToString((Integer) entry.getKey());
                System.out.print(type + " = " + entry.getValue() + ", ");
            }
            System.out.println();
            
            // Test SupportedServices hashSet
            System.out.println();
            System.out.println("Testing SupportedServices:");
            // MD5_RSA_PKCS sets md5rsa and RSA_PKCS is absent, so no fallback signature is added for
            // this list.
            SupportedServices[] ss = parse.getSupportedServices(
                    new int[]{
                            PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN,
                            PKCS11Mechanism.RSA_X_509,
                            PKCS11Mechanism.MD5_RSA_PKCS,
                            PKCS11Mechanism.DES3_CBC,
                            PKCS11Mechanism.DES3_ECB,
                            PKCS11Mechanism.DES3_KEY_GEN,
                            PKCS11Mechanism.MD5
                            }
            );
            // The services print in the HashSet's iteration order.
            for (int i = 0; i < ss.length; i++) {
                System.out.println("Service[" + i + "]:");
                System.out.println("Type:" + ss[i].getType());
                System.out.println("Algorithm:" + ss[i].getAlgorithm());
                System.out.println("ClassName:" + ss[i].getClassName());
                System.out.println("Alaises:" + ss[i].getAlaises());
                System.out.println();
            }
            
            System.out.println("\n. . . done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
