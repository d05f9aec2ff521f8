/*
 * Maps JCE-style cipher engine calls onto a PKCS#11 session: single-part and multi-part encryption
 * and decryption, plus key wrapping and unwrapping. engineInit records the mode flags, key,
 * parameter bytes and block size, and for non-wrap modes starts the encrypt or decrypt operation
 * on the session it is given. engineUpdate feeds chunks through that session and sets isUpdate,
 * and engineDoFinal then either finishes the multi-part operation or, if no update ran, does one
 * single-part call. The session is passed to every method rather than stored, so calls after
 * engineInit must use the session that init started the operation on. Wrap and unwrap use the
 * stored mechanism, parameter and key, and the streaming methods throw IllegalStateException in
 * those modes.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Holds the state of one cipher operation between engineInit and the later calls, so one instance
 * serves one operation at a time and is not synchronized.
 */
final class PKCS11Cipher {
  /**
   * Set by engineInit and read by every streaming method to pick the decrypt or encrypt session
   * calls.
   */
  private boolean decrypting = false;
  /**
   * The key handle given to engineInit, used later as the wrapping or unwrapping key.
   */
  private PKCS11Object key;
  /**
   * Slack added to the input length when this class sizes its own output buffers, so padding or a
   * held-back block can fit.
   */
  private int blocksize = 0;
  /**
   * True for WRAP_MODE and UNWRAP_MODE, in which engineUpdate and both engineDoFinal methods
   * refuse to run.
   */
  private boolean isWrap;
  /**
   * Marks that an update has reached the session since the last init, which tells engineDoFinal to
   * use Update plus Final instead of the single-part call.
   */
  private boolean isUpdate = false;
  /**
   * Mechanism code fixed at construction and passed to every init, wrap and unwrap call.
   */
  private int mechanism;
  /**
   * Mechanism parameter bytes from the last init; they may be null and are passed to the session
   * as given.
   */
  private byte param[] = null;
  /**
   * Tracing runs only when getInstance returns a non-null Debug, and every trace call below is
   * guarded by that check.
   */
  private static Debug debug = Debug.getInstance("pkcs11impl");
  /**
   * Class label passed to every trace call.
   */
  private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11Cipher";

  /**
   * Only records the mechanism; no session work happens until engineInit.
   */
  protected PKCS11Cipher(int mech) {
    if (debug != null) {
      debug.entry(16384L,
                  className,
                  "PKCS11Cipher",
                  " " + mech);
    }
    mechanism = mech;
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "PKCS11Cipher");
    }
  }

  /**
   * Mode follows the javax.crypto.Cipher constants. DECRYPT_MODE and UNWRAP_MODE decrypt, and
   * WRAP_MODE and UNWRAP_MODE handle keys. Any other value is treated as plain encryption. isUpdate
   * is cleared before the key check, so even a rejected init leaves no multi-part state behind.
   */
  protected void engineInit(Session session,
                            int mode,
                            PKCS11Object key,
                            byte param[],
                            int blocksize)
      throws
      InvalidKeyException {
    //debug
    if (debug != null) {
      // Trace arguments; the mode is boxed because the trace takes an Object array.
      Object[] parameters = {
          new Integer(mode), key, param};

      debug.entry(16384L,
                  className,
                  "engineInit",
                  parameters);
    }
    //end debug
    isUpdate = false;
    // Checked before any flag or field changes, so a null key leaves decrypting, isWrap, param and
    // the old key as they were, with only isUpdate cleared.
    if (key == null) {
      //debug
      if (debug != null) {
        debug.exception(16384L,
                        className,
                        "engineInit",
                        new InvalidKeyException("No key given"));
        debug.exit(16384L,
                    className,
                    "engineInit");
      }
      //end debug
      throw new InvalidKeyException("No key given");
    }
    // modes DECRYPT_MODE and UNWRAP_MODE decrypt
    if ((mode == Cipher.DECRYPT_MODE) || (mode == Cipher.UNWRAP_MODE)) {
      // DECRYPT_MODE and UNWRAP_MODE both set this flag, so engineUnwrap is reached only with
      // decrypting true.
      decrypting = true;
    }
    else {
      decrypting = false;
    }
    // modes UNWRAP_MODE and WRAP_MODE handle keys
    if ( (mode == Cipher.UNWRAP_MODE) || (mode == Cipher.WRAP_MODE)) {
      // With this flag set, the branches below start no session operation; wrap and unwrap pass
      // mechanism, param and key on each call.
      isWrap = true;
    }
    else {
      isWrap = false;
    }
    // Stored even in wrap modes, because engineWrap and engineUnwrap read param and key from these
    // fields.
    this.param = param;
    this.key = key;
    this.blocksize = blocksize;
    // Only the two non-wrap cases start a session operation here; the session must keep this
    // operation for the update and final calls that follow.
    if (decrypting && !isWrap) {
      session.decryptInit(mechanism, param, key);
    }
    else if (!decrypting && !isWrap) {
      // Any mode other than the two decrypting ones and WRAP_MODE lands here and starts
      // encryption.
      session.encryptInit(mechanism, param, key);
    }
    //debug
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "engineInit");
    }
    //end debug
  }

  /**
   * Returns a new array holding exactly the bytes the session produced for this chunk. It
   * allocates inputLen + blocksize bytes, retries once on a too-small report, and trims the
   * result. For example, a 20-byte chunk with a 16-byte block size gets a 36-byte buffer, and if
   * the session writes 16 bytes, a 16-byte copy is returned.
   */
  protected byte[] engineUpdate(Session session,
                                byte[] input,
                                int inputOffset,
                                int inputLen) {
    byte output[] = null;
    int l = 0;
    //debug
    if (debug != null) {
      Object[] parameters = {
          input,
          new Integer(inputOffset),
          new Integer(inputLen)};
      debug.entry(16384L,
                  className,
                  "engineUpdate",
                  parameters);
    }
    //end debug
    if (isWrap) {
      //debug
      if (debug != null) {
        debug.exception(16384L,
                        className,
                        "engineUpdate_1",
                        new IllegalStateException(
          "This can not be called for (un)wrapping keys"));
        debug.exit(16384L,
                    className,
                    "engineUpdate");
      }
      //end debug
      throw new IllegalStateException(
          "This can not be called for (un)wrapping keys");
    }
    // Set before the session call, so an update that then fails still sends the next engineDoFinal
    // down the multi-part path.
    isUpdate = true;
    int tmpLen = 0;
    //this is the makimum block size
    output = new byte[inputLen + blocksize];
    try {
      if (decrypting) {
        tmpLen = session.decryptUpdate(input,
                                       inputOffset,
                                       inputLen,
                                       output,
                                       0);
      }
      else {
        tmpLen = session.encryptUpdate(input,
                                       inputOffset,
                                       inputLen,
                                       output,
                                       0);
      }
      // l keeps the reported length so that the retry below can size its buffer from it if the
      // length check throws.
      l = tmpLen;
      // A reported length larger than the buffer is handled like the session's own
      // buffer-too-small error, so both reach the same retry branch.
      if (tmpLen > output.length) {
        throw new PKCS11Exception(336);
      }
    }
    catch (PKCS11Exception e) {
      int code = e.getCode();
      // Any other error code is thrown again as a new PKCS11Exception carrying only that code.
      if (code != 336) { // not BUFFER_TOO_SMALL
        //debug
        if (debug != null) {
          debug.exception(16384L,
                          className,
                          "engineUpdate_2",
                          new PKCS11Exception(code));
          debug.exit(16384L,
                      className,
                      "engineUpdate");
        }
        //end debug
        throw new PKCS11Exception(code);
      }
      // retry once with the length reported for the output
      output = new byte[l];
      // The retry sends the same input and offset again into a buffer of exactly the reported
      // size; if it still reports more than fits, the check below throws and there is no further
      // retry.
      if (decrypting) {
        l = session.decryptUpdate(input,
                                  inputOffset,
                                  inputLen,
                                  output,
                                  0);
      }
      else {
        l = session.encryptUpdate(input,
                                  inputOffset,
                                  inputLen,
                                  output,
                                  0);
      }
      if (l > output.length) {
        throw new PKCS11Exception(336);
      }
    }
    byte ret[];
    // Copying is needed only when the session wrote less than the buffer holds; an exact fit
    // returns the buffer itself.
    if (l < output.length) {
      ret = new byte[l];
      System.arraycopy(output, 0, ret, 0, l);
    }
    else {
      ret = output;
    }
    //debug
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "engineUpdate");
    }
    //end debug
    return ret;
  }

  /**
   * Writes the chunk's output straight into the caller's array at outputOffset and returns the
   * number of bytes written. It requires at least inputLen free bytes up front and turns a later
   * too-small result into ShortBufferException instead of retrying.
   */
  protected int engineUpdate(Session session,
                             byte[] input,
                             int inputOffset,
                             int inputLen,
                             byte[] output,
                             int outputOffset)
      throws
      ShortBufferException {
    int l = 0;
    //debug
    if (debug != null) {
      Object[] parameters = {
          input,
          new Integer(inputOffset),
          new Integer(inputLen),
          output,
          new Integer(outputOffset)};
      debug.entry(16384L,
                  className,
                  "engineUpdate",
                  parameters);
    }
    //end debug
    if (isWrap) {
      //debug
      if (debug != null) {
        debug.exception(16384L,
                        className,
                        "engineUpdate_1",
                        new IllegalStateException(
          "This can not be called for (un)wrapping keys"));
        debug.exit(16384L,
                    className,
                    "engineUpdate");
      }
      //end debug
      throw new IllegalStateException(
          "This can not be called for (un)wrapping keys");
    }
    // Requires at least inputLen bytes after outputOffset, with no block-size slack. For example,
    // a 32-byte array, offset 20 and 16 input bytes leaves 12 free bytes, and 12 < 16 throws here
    // before any session call.
    if ( (output == null)
        || ( (output.length - outputOffset) < inputLen)) {
      //debug
      if (debug != null) {
        debug.exception(16384L,
                        className,
                        "engineUpdate_2",
                        new ShortBufferException(
            "Output buffer must be (at least) "
            + inputLen
            + " bytes long"));
        debug.exit(16384L,
                    className,
                    "engineUpdate");
      }
      //end debug
      throw new ShortBufferException(
          "Output buffer must be (at least) "
          + inputLen
          + " bytes long");
    }
    // Set only after the buffer check passes, so a rejected buffer leaves the single-part path
    // open for engineDoFinal.
    isUpdate = true;
    try {
      if (decrypting) {
        l = session.decryptUpdate(input,
                                  inputOffset,
                                  inputLen,
                                  output,
                                  outputOffset);
      }
      else {
        l = session.encryptUpdate(input,
                                  inputOffset,
                                  inputLen,
                                  output,
                                  outputOffset);
      }
      // The space is measured from outputOffset, not from the start of the array.
      if (l > output.length - outputOffset) {
        throw new PKCS11Exception(336);
      }
    }
    catch (PKCS11Exception e) {
      int code = e.getCode();
      // The too-small code becomes the checked ShortBufferException that JCE callers expect; the
      // message reports l.
      if (code == 336) {
        //debug
        if (debug != null) {
          debug.exception(16384L,
                          className,
                          "engineUpdate_3",
                          new ShortBufferException(
              "Output buffer must be (at least) "
              + l
              + " bytes long"));
          debug.exit(16384L,
                      className,
                      "engineUpdate");
        }
        //end debug
        throw new ShortBufferException(
            "Output buffer must be (at least) "
            + l
            + " bytes long");
      }
      else {
        //debug
        if (debug != null) {
          // Every other code is thrown again as a PKCS11Exception with only the code kept.
          debug.exception(16384L,
                          className,
                          "engineUpdate_4",
                          new PKCS11Exception(code));
          debug.exit(16384L,
                      className,
                      "engineUpdate");
        }
        //end debug
        throw new PKCS11Exception(code);
      }
    }
    //debug
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "engineUpdate");
    }
    //end debug
    return l;
  }

  /**
   * Returns the full remaining output in a new array. After an update, the last chunk (if any)
   * goes through Update and the end comes from Final; otherwise one single-part call handles all
   * the input. Each session call gets one retry when it reports its buffer too small.
   */
  protected byte[] engineDoFinal(Session session,
                                 byte[] input,
                                 int inputOffset,
                                 int inputLen) throws
      IllegalBlockSizeException,
      BadPaddingException {
    byte output[] = null;
    byte tmp[] = null;
    int updateLen = 0; // length of engineUpdate returned data for this call
    int finalLen = 0; // length of engineFinal returned data for this call
    //debug
    if (debug != null) {
      Object[] parameters = {
          input,
          new Integer(inputOffset),
          new Integer(inputLen)};
      debug.entry(16384L,
                  className,
                  "engineDoFinal",
                  parameters);
    }
    //end debug
    if (isWrap) {
      //debug
      if (debug != null) {
        debug.exception(16384L,
                        className,
                        "engineDoFinal_1",
                        new IllegalStateException(
          "This can not be called for (un)wrapping keys"));
        debug.exit(16384L,
                    className,
                    "engineDoFinal");
      }
      //end debug
      throw new IllegalStateException(
          "This can not be called for (un)wrapping keys");
    }
    int tmpLen;
    //this is the makimum block size
    output = new byte[inputLen + blocksize];
    // Chooses multi-part completion, because once the session has an update in progress, it has to
    // be finished with Final and not with a single-part call.
    if (isUpdate) {
      try {
        // With nothing left to feed, the Update call is skipped, updateLen stays 0, and only Final
        // runs below.
        if (inputLen > 0) {
          if (decrypting) {
            tmpLen = session.decryptUpdate(input,
                                           inputOffset,
                                           inputLen,
                                           output,
                                           0);
          }
          else {
            tmpLen = session.encryptUpdate(input,
                                           inputOffset,
                                           inputLen,
                                           output,
                                           0);
          }
          // Stored before the check so that the retry below can size its buffer from the reported
          // length.
          updateLen = tmpLen;
          if (updateLen > output.length) {
            throw new PKCS11Exception(336);
          }
        }
      }
      catch (PKCS11Exception e) {
        int code = e.getCode();
        if (code != 336) { // not BUFFER_TOO_SMALL
          //debug
          if (debug != null) {
            debug.exception(16384L,
                            className,
                            "engineDoFinal_4",
                            new PKCS11Exception(code));
            debug.exit(16384L,
                        className,
                        "engineDoFinal");
          }
          //end debug
          throw new PKCS11Exception(code);
        }
        // retry once with the length reported for the output
        output = new byte[updateLen];
        // Unlike engineUpdate, a failure on the retry is caught and traced, then thrown again with
        // its code alone.
        try {
          if (decrypting) {
            updateLen = session.decryptUpdate(input,
                                              inputOffset,
                                              inputLen,
                                              output,
                                              0);
          }
          else {
            updateLen = session.encryptUpdate(input,
                                              inputOffset,
                                              inputLen,
                                              output,
                                              0);
          }
          if (updateLen > output.length) {
            throw new PKCS11Exception(336);
          }
        }
        catch (PKCS11Exception ee) {
          code = ee.getCode();
          //debug
          if (debug != null) {
            debug.exception(16384L,
                            className,
                            "engineDoFinal_3",
                            new PKCS11Exception(code));
            debug.exit(16384L,
                        className,
                        "engineDoFinal");
          }
          //end debug
          throw new PKCS11Exception(code);
        }
      }
      //this is the maximum block size
      tmp = new byte[inputLen + blocksize];
      // Final writes into its own buffer tmp, also inputLen + blocksize long, so its bytes never
      // overwrite the update output still in output.
      try {
        if (decrypting) {
          finalLen = session.decryptFinal(tmp, 0);
        }
        else {
          finalLen = session.encryptFinal(tmp, 0);
        }
        if (finalLen > tmp.length) {
          throw new PKCS11Exception(336);
        }
      }
      catch (PKCS11Exception ee) {
        int code = ee.getCode();
        // Only the buffer-too-small code leads to a retry; any other code from Final is thrown
        // again at once.
        if (code != 336) { // not BUFFER_TOO_SMALL
          //debug
          if (debug != null) {
            debug.exception(16384L,
                            className,
                            "engineDoFinal_7",
                            new PKCS11Exception(code));
            debug.exit(16384L,
                        className,
                        "engineDoFinal");
          }
          //end debug
          throw new PKCS11Exception(code);
        }
        // retry once with the length reported for the output
        tmp = new byte[finalLen];
        // Second Final call into a buffer of the reported size; any error here, including too
        // small again, is thrown again after tracing.
        try {
          if (decrypting) {
            finalLen = session.decryptFinal(tmp, 0);
          }
          else {
            finalLen = session.encryptFinal(tmp, 0);
          }
          if (finalLen > tmp.length) {
            throw new PKCS11Exception(336);
          }
        }
        catch (PKCS11Exception ee1) {
          code = ee1.getCode();
          //debug
          if (debug != null) {
            debug.exception(16384L,
                            className,
                            "engineDoFinal_6",
                            new PKCS11Exception(code));
            debug.exit(16384L,
                        className,
                        "engineDoFinal");
          }
          //end debug
          throw new PKCS11Exception(code);
        }
      }
    }
    else {
      // Single-part path, used when no update has run since init. It also runs for inputLen 0, and
      // finalLen stays 0, so tmp is never used.
      try {
        if (decrypting) {
          tmpLen = session.decrypt(input,
                                   inputOffset,
                                   inputLen,
                                   output,
                                   0);
        }
        else {
          tmpLen = session.encrypt(input,
                                   inputOffset,
                                   inputLen,
                                   output,
                                   0);
        }
        // Same pattern as the update branch: the reported length is kept for the retry, and an
        // overlarge length is turned into the too-small code.
        updateLen = tmpLen;
        if (tmpLen > output.length) {
          throw new PKCS11Exception(336);
        }
      }
      catch (PKCS11Exception e) {
        int code = e.getCode();
        if (code != 336) { // not BUFFER_TOO_SMALL
          //debug
          if (debug != null) {
            debug.exception(16384L,
                            className,
                            "engineDoFinal_10",
                            e);
            // Besides the error, this trace records the session handle, to link a failed
            // single-part call to its session.
            debug.text(16384L,
                       className,
                       "engineDoFinal_10",
                       "session handle = "
                       + session.getID());
            debug.exit(16384L,
                        className,
                        "engineDoFinal");
          }
          //end debug
          throw new PKCS11Exception(code);
        }
        // retry once with the length reported for the output
        output = new byte[updateLen];
        // Second single-part call with the same input into a buffer of the reported size; any
        // further error is traced and thrown again with its code.
        try {
          if (decrypting) {
            updateLen = session.decrypt(input,
                                        inputOffset,
                                        inputLen,
                                        output,
                                        0);
          }
          else {
            updateLen = session.encrypt(input,
                                        inputOffset,
                                        inputLen,
                                        output,
                                        0);
          }
          if (updateLen > output.length) {
            throw new PKCS11Exception(336);
          }
        }
        catch (PKCS11Exception ee) {
          code = ee.getCode();
          //debug
          if (debug != null) {
            debug.exception(16384L,
                            className,
                            "engineDoFinal_9",
                            new PKCS11Exception(code));
            debug.exit(16384L,
                        className,
                        "engineDoFinal");
          }
          //end debug
          throw new PKCS11Exception(code);
        }
      }
    }
    //
    //Build data.
    byte[] ret = new byte[updateLen + finalLen];
    // Joins the two parts in order. For example, 16 update bytes and 16 Final bytes give a 32-byte
    // array with the Final bytes at index 16; on the single-part path, finalLen is 0 and only
    // output is copied.
    System.arraycopy(output, 0, ret, 0, updateLen);
    // Guards the copy from tmp, which is still null whenever Final did not run.
    if (finalLen > 0) {
      System.arraycopy(tmp, 0, ret, updateLen, finalLen);
    }
    //debug
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "engineDoFinal");
    }
    //end debug
    return ret;
  }

  /**
   * Writes into the caller's array at outputOffset and returns the total written. It uses the same
   * path choice as the other engineDoFinal, but does no space check before the calls and no retry.
   * An overlarge result is thrown as a PKCS11Exception with the buffer-too-small code, not as
   * ShortBufferException.
   */
  protected int engineDoFinal(Session session,
                              byte[] input,
                              int inputOffset,
                              int inputLen,
                              byte[] output,
                              int outputOffset)
      throws
      IllegalBlockSizeException,
      ShortBufferException,
      BadPaddingException {
    int updateLen = 0, finalLen = 0;

    //debug
    if (debug != null) {
      Object[] parameters = {
          input,
          new Integer(inputOffset),
          new Integer(inputLen),
          output,
          new Integer(outputOffset)};

      debug.entry(16384L,
                  className,
                  "engineDoFinal",
                  parameters);
    }
    //end debug
    if (isWrap) {
      //debug
      if (debug != null) {
        debug.exception(16384L,
                        className,
                        "engineDoFinal_1",
                        new IllegalStateException(
          "This can not be called for (un)wrapping keys"));
        debug.exit(16384L,
                    className,
                    "engineDoFinal");
      }
      //end debug
      throw new IllegalStateException(
          "This can not be called for (un)wrapping keys");
    }
    // Multi-part completion: any last chunk goes through Update first, then Final appends its
    // output right after it.
    if (isUpdate) {
      // With no remaining input only Final runs, and updateLen stays 0.
      if (inputLen > 0) {
        if (decrypting) {
          updateLen = session.decryptUpdate(input,
                                            inputOffset,
                                            inputLen,
                                            output,
                                            outputOffset);
        }
        else {
          updateLen = session.encryptUpdate(input,
                                            inputOffset,
                                            inputLen,
                                            output,
                                            outputOffset);
        }
        // Space is checked against what is left after outputOffset, as in the caller-buffer
        // engineUpdate.
        if (updateLen > output.length - outputOffset) {
          throw new PKCS11Exception(336);
        }
      }
      // Final writes right after the update bytes. For example, with outputOffset 4 and updateLen
      // 16, Final starts at index 20.
      if (decrypting) {
        finalLen = session.decryptFinal(output, outputOffset + updateLen);
      }
      else {
        finalLen = session.encryptFinal(output, outputOffset + updateLen);
      }
      // Checks the combined length, because both parts share the caller's space from outputOffset
      // on.
      if (finalLen + updateLen > output.length - outputOffset) {
        throw new PKCS11Exception(336);
      }
    }
    else {
      // Single-part call, used when no update ran since init; finalLen stays 0, so the return
      // value is just its length.
      if (decrypting) {
        updateLen = session.decrypt(input,
                                    inputOffset,
                                    inputLen,
                                    output,
                                    outputOffset);
      }
      else {
        updateLen = session.encrypt(input,
                                    inputOffset,
                                    inputLen,
                                    output,
                                    outputOffset);
      }
      // Same measurement as the multi-part check, from outputOffset to the end of the array.
      if (updateLen > output.length - outputOffset) {
        throw new PKCS11Exception(336);
      }
    }
    //debug
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "engineDoFinal");
    }
    //end debug
    return updateLen + finalLen;
  }

  /**
   * Wraps toWrap with the key from engineInit and returns the wrapped bytes trimmed to their real
   * length. length is only the first buffer size guess; one retry with the reported size follows
   * if the session reports it too small. It can be called repeatedly, because it keeps no
   * operation open on the session.
   */
  protected byte[] engineWrap(Session session,
                              PKCS11Object toWrap,
                              int length) throws
      IllegalBlockSizeException, InvalidKeyException {
    byte tmp[] = new byte[length];
    byte output[] = null;
    int l = 0;
    //debug
    if (debug != null) {
      debug.entry(16384L,
                  className,
                  "engineWrap");
    }
    //end debug
    try {
      // Uses the mechanism, param and key stored by engineInit, so an init in WRAP_MODE must come
      // first; this method does not check isWrap.
      l = session.wrapKey(mechanism,
                          param,
                          key, toWrap, tmp, 0);
      if (l > tmp.length) {
        throw new PKCS11Exception(336);
      }
    }
    catch (PKCS11Exception e) {
      int code = e.getCode();
      // Errors other than the buffer-too-small code are thrown again at once, with only the code
      // kept.
      if (code != 336) { //not buffer to small
        //debug
        if (debug != null) {
          debug.exception(16384L,
                          className,
                          "engineWrap_2",
                          new PKCS11Exception(code));
          debug.exit(16384L,
                      className,
                      "engineWrap");
        }
        //end debug
        throw new PKCS11Exception(code);
      }
      // retry once with the length reported for the output
      tmp = new byte[l];
      // Second wrap call into a buffer of the reported size; any error is traced and thrown again,
      // so there is at most one retry.
      try {
        l = session.wrapKey(mechanism,
                            param,
                            key,
                            toWrap,
                            tmp,
                            0);
        if (l > tmp.length) {
          throw new PKCS11Exception(336);
        }
      }
      catch (PKCS11Exception ee) {
        code = ee.getCode();
        //debug
        if (debug != null) {
          debug.exception(16384L,
                          className,
                          "engineWrap_1",
                          new PKCS11Exception(code));
          debug.exit(16384L,
                      className,
                      "engineWrap");
        }
        //end debug
        throw new PKCS11Exception(code);
      }
    }
    // Always copies into a new array of exactly l bytes, even when tmp is already that size.
    output = new byte[l];
    System.arraycopy(tmp, 0, output, 0, l);
    //debug
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "engineWrap");
    }
    //end debug
    return output;
  }

  /**
   * Unwraps the whole toUnwrap array with the stored mechanism, param and key, and returns the
   * handle of the new key object from the session. oid and template go to the session unchanged,
   * and nothing here checks the mode or catches session errors.
   */
  protected PKCS11Object engineUnwrap(Session session,
                                      byte[] toUnwrap,
                                      int[] oid,
                                      Object[] template) {
    //debug
    if (debug != null) {
      debug.entry(16384L,
                  className,
                  "engineUnwrap");
    }
    //end debug
    PKCS11Object ret = session.unwrapKey(mechanism,
                                         param,
                                         key,
                                         toUnwrap,
                                         0,
                                         toUnwrap.length,
                                         oid,
                                         template);
    //debug
    if (debug != null) {
      debug.exit(16384L,
                  className,
                  "engineUnwrap");
    }
    //end debug
    return ret;
  }

  /**
   * True only after an init in DECRYPT_MODE or UNWRAP_MODE.
   */
  boolean isDecrypting() {
    return decrypting;
  }
}
