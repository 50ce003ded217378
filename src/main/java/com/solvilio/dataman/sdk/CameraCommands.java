/*
 * Maps one text command onto the barcode decoder library and onto shared camera settings,
 * answering GET and SET requests with short string replies. Each instance is built with the
 * command, up to two mapping values and up to three defaults. run then picks a branch by comparing
 * the command's ordinal with the boundaries in commandGroups. SET checks the argument count and
 * value range, then either calls the static BarcodeScanner functions or writes static fields of
 * CameraConnector, PartialView or CameraManager, so that state is shared by every instance. Some
 * commands instead keep their value in this instance's own mw_command_arg2 and mw_command_arg3,
 * which later GET requests read back.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;

/**
 * One entry of the command table: the enum command plus the values run passes to the decoder. The
 * unqualified commandGroups, option arrays and libVersion used below come from CommonData.
 */
class CameraCommands extends CommonData {
    /**
     * Enum value matched by the switch statements in run; its ordinal also selects the group.
     */
    public final CommonData.DmccCommands command;
    /**
     * Cached ordinal of command. run compares it with the commandGroups boundaries and with the
     * literal 10, so reordering the enum changes which branch handles a command.
     */
    public final int commandOrdinal;

    /**
     * First value handed to the decoder, usually the code passed to BarcodeScanner calls. For
     * DECODER_CENTERING_WINDOW and DECODER_ROI_PERCENT it becomes the first of the four values
     * instead of a call argument.
     */
    public final int mw_command_arg1;
    /**
     * Not final: for symbology commands it is a subcode or flag mask, but for option, minimum
     * length, effort, orientation and aimer commands SET overwrites it with the accepted value so
     * that GET can return it.
     */
    public       int mw_command_arg2;
    /**
     * Upper bound of the minimum length command; starts at 40 and is only stored by SET and
     * printed by GET, never sent to the decoder.
     */
    private        int mw_command_arg3  = 40;
    /**
     * Whether the minimum length check is on; starts true, so a GET before any SET reports ON.
     */
    private        boolean minlen_state_ON_OFF = true;

    /**
     * Capability flags copied unchanged from the constructor arguments.
     */
    public final boolean gets ;
    public final boolean sets ;
    public final boolean defaults;
    public final boolean resets ;
    /**
     * Fixed by which constructor is used: 0, 1, 2 or 3, the count of defaults it took.
     */
    public final int arg_count;            // number of arguments
    /**
     * Defaults not given to the constructor stay -1; a GET of DEVICE_ID returns default1 as its
     * reply.
     */
    public final int default1;
    public final int default2;
    public final int default3;

    /**
     * Entry without defaults: arg_count is 0 and all three defaults are -1.
     */
    CameraCommands(CommonData.DmccCommands command,
                   int mw_command_arg1, int mw_command_arg2,
                   boolean gets,
                   boolean sets,
				   boolean defaults,
                   boolean resets)
    {
        this.command         = command;
        this.commandOrdinal  = command.ordinal();
        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets            = gets;
        this.sets            = sets;
        this.defaults        = defaults;
        this.resets          = resets;
        this.arg_count       = 0;
        this.default1 = -1;
        this.default2 = -1;
        this.default3 = -1;
    }

    /**
     * Entry with one default; arg_count is 1 and default2 and default3 stay -1.
     */
    CameraCommands(CommonData.DmccCommands command,
                   int mw_command_arg1, int mw_command_arg2,
                   boolean gets,
                   boolean sets,
                   boolean defaults,
                   boolean resets,
                   int default1)
    {
        this.command         = command;
        this.commandOrdinal  = command.ordinal();
        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets            = gets;
        this.sets            = sets;
        this.defaults        = defaults;
        this.resets          = resets;
        this.arg_count       = 1;
        this.default1        = default1;
        this.default2 = -1;
        this.default3 = -1;
    }

    /**
     * Entry with two defaults; arg_count is 2 and default3 stays -1.
     */
    CameraCommands(CommonData.DmccCommands command,
                   int mw_command_arg1, int mw_command_arg2,
                   boolean gets,
                   boolean sets,
                   boolean defaults,
                   boolean resets,
                   int default1, int default2)
    {
        this.command         = command;
        this.commandOrdinal  = command.ordinal();
        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets            = gets;
        this.sets            = sets;
        this.defaults        = defaults;
        this.resets          = resets;
        this.arg_count       = 2;
        this.default1 = default1;
        this.default2 = default2;
        this.default3 = -1;
    }

    /**
     * Entry with all three defaults; arg_count is 3.
     */
    CameraCommands(CommonData.DmccCommands command,
                   int mw_command_arg1, int mw_command_arg2,
                   boolean gets,
                   boolean sets, boolean defaults,
                   boolean resets,
                   int default1, int default2, int default3)
    {
        this.command         = command;
        this.commandOrdinal  = command.ordinal();
        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets            = gets;
        this.sets            = sets;
        this.defaults        = defaults;
        this.resets          = resets;
        this.arg_count       = 3;
        this.default1 = default1;
        this.default2 = default2;
        this.default3 = default3;
    }
	
	/**
	 * True only when every bit of activeCodes is set in the decoder's active code mask. Example:
	 * with active mask 0b0110, the query 0b0010 gives true, and 0b0011 gives false because bit 0
	 * is clear.
	 */
	private final boolean isBarcodeSymbologyActive(int activeCodes) {
        return ((BarcodeScanner.MWBgetActiveCodes() & activeCodes) == activeCodes);
    }

    /**
     * Same all-bits test, against the active subcode mask of one code.
     */
    private final boolean isBarcodeSymbologySubcodeActive(int activeCode, int activeSubcodes) {
        return ((BarcodeScanner.MWBgetActiveSubcodes(activeCode) & activeSubcodes) == activeSubcodes);
    }

    /**
     * Same all-bits test, against the flag mask of one code; a setting of 0 always yields true
     * because x & 0 equals 0.
     */
    public final boolean isBarcodeSymbologySettingActive(int activeCode, int setting) {
        return ((BarcodeScanner.MWBgetFlags(activeCode) & setting) == setting);
    }

    /**
     * Clears each listed flag on one code. run calls it before enabling the chosen option, so of
     * the listed flags only that one ends up enabled; flags outside the list are untouched.
     */
    public final static void disableAllFlags(int activeCode, int[] flagList) {
        for (int flag : flagList) {
            BarcodeScanner.MWBdisableFlag(activeCode, flag);
        }
    }

    /**
     * Handles one request and returns the reply text: ON or OFF or a number for GET, an empty
     * string after a successful SET, and codes such as "102" when the count or a range check
     * fails. A number_of_args of -1 passes every count check here, and GET rejects any count above
     * 0. Requests that match no case also return an empty string.
     */
    public String run(
                   Operation operation,
                   int dmcc_arg1,
                   int dmcc_arg2,
                   int dmcc_arg3,
                   int number_of_args)
    {

        // The else-if chain tests half-open ranges between consecutive commandGroups entries:
        // symbologies, subcodes, flags, minimum length, decoder settings, device and camera
        // settings, and finally every ordinal at or above commandGroups[5].
        if (0 <= commandOrdinal && commandGroups[0] > commandOrdinal)
        {
            if (operation == Operation.GET)
            {
                if (number_of_args > 0)
                    return "102";

                // ordinal 10 is handled as a subcode
                if ((commandOrdinal == 10) ?
                    isBarcodeSymbologySubcodeActive(mw_command_arg1,this.mw_command_arg2) :
                            isBarcodeSymbologyActive(mw_command_arg1)) {
                    return "ON";
                }
                else {
                    return "OFF";
                }
            }
            else if (operation == Operation.SET)
            {
                if (number_of_args != -1 && number_of_args != 1)
                    return "102";

                // Only 1 enables; 0, 2, negative or any other value disables.
                if( dmcc_arg1 == 1 )
                {
                    if (commandOrdinal == 10) {
                        BarcodeScanner.MWBenableSubcode(mw_command_arg1, this.mw_command_arg2);
                    }
                    else {
                        BarcodeScanner.MWBenableCode(mw_command_arg1);
                    }
                }
                else
                {
                    if (commandOrdinal == 10) {
                        BarcodeScanner.MWBdisableSubcode(mw_command_arg1,this.mw_command_arg2);
                    }
                    else {
                        BarcodeScanner.MWBdisableCode(mw_command_arg1);
                    }
                }
            }
        }  // symbologies
        else if ((commandOrdinal >= commandGroups[0]) && commandGroups[1] > commandOrdinal)
        {
            if (operation == Operation.GET)
            {
                if (number_of_args > 0)  return "102";
                // In this group mw_command_arg2 is always the subcode mask, so GET reports ON only
                // when all of its bits are active.
                if (isBarcodeSymbologySubcodeActive(mw_command_arg1,this.mw_command_arg2)) {
                    return "ON";
                }
                else {
                    return "OFF";
                }
            }
            else if (operation == Operation.SET)
            {
                if (number_of_args != -1 && number_of_args != 1)
                    return "102";

                // As with whole symbologies, 1 enables and any other value disables.
                if( dmcc_arg1 == 1) {
                    BarcodeScanner.MWBenableSubcode(mw_command_arg1,this.mw_command_arg2 );
                }
                else {
                    BarcodeScanner.MWBdisableSubcode(mw_command_arg1,this.mw_command_arg2 );
                }
            }
        } // symbology subcodes
        else if ((commandOrdinal >= commandGroups[1]) && commandGroups[2] > commandOrdinal)
        {
            if (operation == Operation.GET)
            {
                if (number_of_args > 0)  return "102";

                // Option commands reply with the value last stored in mw_command_arg2. The ON/OFF
                // commands test mw_command_arg2 as a flag mask on the code. Commands not listed
                // fall out of the switch and reach the final empty reply.
                switch(command) {
                    case C11_CHKCHAR_OPTION: return String.valueOf(this.mw_command_arg2);
                    case I2O5_CHKCHAR:
                        return (isBarcodeSymbologySettingActive(mw_command_arg1,this.mw_command_arg2)) ?
                                "ON" : "OFF";
                    case C39_CHKCHAR:
                        return (isBarcodeSymbologySettingActive(mw_command_arg1,this.mw_command_arg2)) ?
                                "ON" : "OFF";
                    case C39_ASCII:
                        return (isBarcodeSymbologySettingActive(mw_command_arg1,this.mw_command_arg2)) ?
                                "ON" : "OFF";
                    case C93_ASCII:
                        return (isBarcodeSymbologySettingActive(mw_command_arg1,this.mw_command_arg2)) ?
                                "ON" : "OFF";
                    case UPC_EAN_SUPPLEMENT: return String.valueOf(this.mw_command_arg2);
                    case MSI_CHKCHAR_OPTION: return String.valueOf(this.mw_command_arg2);
                }
            }
            else if (operation == Operation.SET)
            {
                if (number_of_args != -1 && number_of_args != 1)
                    return "102";

                // flag is read only by the four ON/OFF cases below: 1 sets the mask bits, anything
                // else clears them.
                boolean flag = (dmcc_arg1 == 1);

                switch (command) {
                    case C11_CHKCHAR_OPTION: {
                        // Only 0 or 1 is accepted because the value becomes the index into the
                        // C11_CHKCHAR_OPTION array.
                        if (dmcc_arg1 != 0 && dmcc_arg1 != 1) {
                            return "102";
                        }

                        // The option is stored even when CommonData.C11_CHKCHAR_STATE is false. In
                        // that case every listed flag is cleared and none is re-enabled, but GET
                        // still reports the stored option.
                        boolean isActive = (CommonData.C11_CHKCHAR_STATE);
                        this.mw_command_arg2 = dmcc_arg1;

                        // Clearing the whole list first keeps the options exclusive: switching
                        // from 0 to 1 turns off C11_CHKCHAR_OPTION[0] before turning on
                        // C11_CHKCHAR_OPTION[1].
                        disableAllFlags(mw_command_arg1, C11_CHKCHAR_OPTION);
                        if (isActive) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1, C11_CHKCHAR_OPTION[mw_command_arg2]);
                        }
                    } break;
                    case I2O5_CHKCHAR: {
                        if (flag) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                        else {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                    } break;
                    case C39_CHKCHAR: {
                        if( flag ) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                        else   {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                    } break;
                    case C39_ASCII: {
                        if (flag) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                        else {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                    } break;
                    case C93_ASCII: {
                        if (flag) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                        else {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1,this.mw_command_arg2);
                        }
                    } break;
                    case UPC_EAN_SUPPLEMENT: {
                        // Values 0 to 4 are stored for GET, but the decoder only sees zero versus
                        // non-zero. Flag 0x01 is enabled for 0 and disabled for 1 to 4. Example:
                        // SET 2 stores 2, clears 0x01, and a later GET replies "2".
                        if (dmcc_arg1 < 0 || dmcc_arg1 > 4) {
                            return "102";
                        }

                        this.mw_command_arg2 = dmcc_arg1;
                        if (dmcc_arg1 > 0) {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1,0x01);
                        }
                        else {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1,0x01);
                        }
                    } break;
                    case MSI_CHKCHAR_OPTION: {
                        // 0 to 5 is accepted and used as the index into MSI_CHKCHAR_OPTION. It is
                        // applied like the C11 option above, but gated by
                        // CommonData.MSI_CHKCHAR_STATE.
                        if (dmcc_arg1 < 0 || dmcc_arg1 > 5) {
                            return "102";
                        }

                        boolean isActive = (CommonData.MSI_CHKCHAR_STATE);
                        this.mw_command_arg2 = dmcc_arg1;

                        disableAllFlags(mw_command_arg1, MSI_CHKCHAR_OPTION);
                        if (isActive) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1,MSI_CHKCHAR_OPTION[mw_command_arg2]);
                        }
                    } break;
                }
            }
        } // symbology flags
        else if ((commandOrdinal >= commandGroups[2]) && commandGroups[3] > commandOrdinal)
        {
            // Argument value 1 means the minimum length check is turned on.
            boolean minlen_OFF = (dmcc_arg1==1);
            // minlen_OFF is true when the first argument is 1, and SET copies it into
            // minlen_state_ON_OFF. GET replies with the state, the stored minimum and the stored
            // maximum, e.g. "ON 4 20". Before any SET it is ON, the constructor's arg2, and 40.
            if( operation == Operation.GET )
            {
                if( number_of_args > 0 )  return "102";
                return ((!minlen_state_ON_OFF) ? "OFF" : "ON") + " " + String.valueOf(this.mw_command_arg2) + " " + String.valueOf(this.mw_command_arg3);
            }
            else if( operation == Operation.SET )
            {
                // Three values are needed, with 2 <= minimum <= maximum <= 50. Example: 1 4 20
                // passes, 1 4 3 fails because the maximum is below the minimum, and 1 1 20 fails
                // because the minimum is under 2. dmcc_arg1 is not range-checked, so any value but
                // 1 turns the check off.
                if( (number_of_args != -1 && number_of_args != 3) || dmcc_arg2 < 2 || 50 < dmcc_arg2 || dmcc_arg3 < dmcc_arg2 || 50 < dmcc_arg3 )
                    return "102";
                // State and both bounds are stored before the decoder call, so GET reflects them
                // even while the check is off.
                this.minlen_state_ON_OFF = minlen_OFF;
                this.mw_command_arg2 = dmcc_arg2;
                this.mw_command_arg3 = dmcc_arg3;

                // Off sends a minimum of 0 to the decoder and on sends the stored minimum.
                // Example: 0 4 20 stores 4 and 20 but sends 0.
                if(!minlen_state_ON_OFF)
                    BarcodeScanner.MWBsetMinLength(mw_command_arg1, 0);
                else
                    BarcodeScanner.MWBsetMinLength(mw_command_arg1, dmcc_arg2);
            }
        } // minimum length
        else if ((commandOrdinal >= commandGroups[3]) && commandGroups[4] > commandOrdinal)
        {
            if (operation == Operation.GET)
            {
                if (number_of_args > 0)  return "102";

                // GET replies with the library version or the stored value; commands not listed
                // fall through to the empty reply.
                switch (command) {
                    case DEVICE_FIRMWARE_VER:       return libVersion;
                    case DECODER_EFFORT:            return String.valueOf(this.mw_command_arg2);
                    case DECODER_1D_SYMBOLORIENTATION:       return String.valueOf(this.mw_command_arg2);
                }
            }
            else if (operation == Operation.SET)
            {
                switch(command) {
                    case DEVICE_FIRMWARE_VER: return "101";  // can't set this one
                    case DECODER_EFFORT:
                        // Effort must be 1 to 5; it is stored for GET and passed directly to
                        // MWBsetLevel.
                        if( (number_of_args != -1 && number_of_args != 1) || dmcc_arg1 < 1 || 5 < dmcc_arg1 )
                            return "102";

                        this.mw_command_arg2 = dmcc_arg1;
                        BarcodeScanner.MWBsetLevel(this.mw_command_arg2);
                        break;
                    case DECODER_1D_SYMBOLORIENTATION:
                        // Orientation 0 to 3 is stored and used as the index into the
                        // DECODER_1D_SYMBOLORIENTATION array, whose entry goes to MWBsetDirection.
                        // Any other value returns "102" before the array is read.
                        if( (number_of_args != -1 && number_of_args != 1) || dmcc_arg1 < 0 || 3 < dmcc_arg1 )
                            return "102";

                        this.mw_command_arg2 = dmcc_arg1;
                        BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[this.mw_command_arg2]);
                        break;
                }
            }
        } // decoder settings
        else if ((commandOrdinal >= commandGroups[4]) && commandGroups[5] > commandOrdinal)
        {
            if( operation == Operation.GET )
            {
                // Each GET here rejects arguments, except MULTICODE_MAX_NUMBER_OF_CODES, which
                // takes one selector. Most replies read static CameraConnector fields, so they
                // reflect SETs made through any instance.
                switch(command)
                {
                    case DEVICE_ID       :
                        if( number_of_args > 0 )  return "102";
                        // DEVICE_ID keeps no state: it returns default1 from construction, and SET
                        // is refused.
                        return String.valueOf(default1);
                    case DEVICE_NAME     :
                        if( number_of_args > 0 )  return "102";
                        return CommonData.deviceName;
                    case DEVICE_SERIAL_NUMBER   :
                        if( number_of_args > 0 )  return "102";
                        return BarcodeScanner.MWBgetDeviceID();
                    case LIGHT_AIMER     :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(this.mw_command_arg2);
                    case LIGHT_AIMER_TIMEOUT   :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(this.mw_command_arg2);
                    case IMAGE_FORMAT    :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_imageFormat);
                    case IMAGE_QUALITY      :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_jpegQuality);
                    case IMAGE_SIZE       :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_imageSize);
                    case TRIGGER_TYPE:
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_triggerType);
                    case DATA_RESULT_TYPE:
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_resultType);
                    case FOCUS_FOCUSTIME   :
                        if( number_of_args > 0 )  return "102";
                        // Focus time and scan timeout are held in milliseconds and reported in
                        // seconds. Integer division drops any remainder, e.g. 2500 is reported as
                        // 2.
                        return String.valueOf(CameraConnector.param_focusTime / 1000);
                    case DECODER_MAX_SCAN_TIMEOUT   :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_timeout / 1000);
                    case COM_DMCC_RESPONSE   :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_dmcc_response);
                    case COM_DMCC_HEADER   :
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_dmcc_header);

                    case BEEP_GOOD:
                        if( number_of_args > 0 )  return "102";
                        // Reply is the beep count, a space, then the pitch, e.g. "2 1".
                        return String.valueOf(CameraConnector.numberOfBeeps) +  " " + String.valueOf(CameraConnector.beepPitch);

                    case SYMBOL_MICROPDF417:
                    {
                        if( number_of_args > 0 )  return "102";
                        boolean flag = isBarcodeSymbologySubcodeActive(mw_command_arg1,this.mw_command_arg2);
                        return flag ? "ON" : "OFF";
                    }

                    case MULTICODE_NUMBER_OF_CODES:
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_numberOfCodes);
                    case MULTICODE_ALLOW_PARTIAL:
                        if( number_of_args > 0 )  return "102";
                        return CameraConnector.param_allowPartial ? "ON" : "OFF";
                    case MULTICODE_ALLOW_REREAD:
                        if( number_of_args > 0 )  return "102";
                        return String.valueOf(CameraConnector.param_allowReRead);

                    case MULTICODE_MAX_NUMBER_OF_CODES:
                        if( number_of_args != -1 && number_of_args != 1 )  return "102";
                        // Selector 0 gives the total and 1, 2, 3 and 5 give the per-type maxima.
                        // Selector 4 and any other value fall through to "102".
                        if( dmcc_arg1 == 0 ) return String.valueOf(CameraConnector.param_numberOfCodes);
                        else if( dmcc_arg1 == 1 ) return String.valueOf(CameraConnector.param_max_DM);
                        else if( dmcc_arg1 == 2 ) return String.valueOf(CameraConnector.param_max_QR_Maxi_Aztec);
                        else if( dmcc_arg1 == 3 ) return String.valueOf(CameraConnector.param_max_1D_Stacked_Postal);
                        else if( dmcc_arg1 == 5 ) return String.valueOf(CameraConnector.param_max_DotCode);
                        return "102";

                    case SYMBOL_TELEPEN:
                    {
                        if( number_of_args > 0 )  return "102";
                        boolean flag = isBarcodeSymbologyActive(mw_command_arg1);
                        return  flag ? "ON" : "OFF";
                    }

                } // switch(command)

            } // end_of_UNION(operation == GET)
            else if( operation == Operation.SET )
            {
                switch( command )
                {
                    case TRIGGER_TYPE:
                    {
                        // Only trigger types 2 and 5 are accepted; anything else leaves
                        // param_triggerType unchanged.
                        if( (number_of_args != -1 && number_of_args != 1) ||
                                (dmcc_arg1 != 2 && dmcc_arg1 != 5))
                            return "102";

                        CameraConnector.param_triggerType = dmcc_arg1;
                    } break;
                    case LIGHT_AIMER:
                    {
                        if( (number_of_args != -1 && number_of_args != 1) || ( dmcc_arg1 != 0 && dmcc_arg1 != 1 ) )
                            return "102";

                        // The aimer value and aimer timeout are kept only in this instance's
                        // mw_command_arg2; this method sends them nowhere else.
                        this.mw_command_arg2 = dmcc_arg1;
                    } break;
                    case LIGHT_AIMER_TIMEOUT:
                    {
                        // Timeout range is 0 to 600 inclusive.
                        if ((number_of_args != -1 && number_of_args != 1) || dmcc_arg1 < 0 || dmcc_arg1 > 600)
                            return "102";

                        this.mw_command_arg2 = dmcc_arg1;
                    } break;
                    case IMAGE_FORMAT:
                    {
                        if( (number_of_args != -1 && number_of_args != 1 ) || dmcc_arg1 < 0 || dmcc_arg1 > 2)
                            return "102";

                        CameraConnector.param_imageFormat = dmcc_arg1;
                    } break;
                    case IMAGE_QUALITY  :
                    {
                        if( (number_of_args != -1 && number_of_args != 1 ) || dmcc_arg1 < 0 || dmcc_arg1 > 100)
                            return "102";
                        CameraConnector.param_jpegQuality = dmcc_arg1;
                    } break;
                    case IMAGE_SIZE  :
                    {
                        if( (number_of_args != -1 && number_of_args != 1 ) || dmcc_arg1 < 0 || dmcc_arg1 > 3)
                            return "102";
                        CameraConnector.param_imageSize = dmcc_arg1;
                    } break;
                    case DATA_RESULT_TYPE  :
                    {
                        // DATA_RESULT_TYPE checks only the count; any integer is stored.
                        if( number_of_args != -1 && number_of_args != 1 )
                            return "102";
                        CameraConnector.param_resultType = dmcc_arg1;
                    } break;
                    case FOCUS_FOCUSTIME  :
                    {
                        if( (number_of_args != -1 && number_of_args != 1) || dmcc_arg1 < 0 || dmcc_arg1 > 10)
                            return "102";
                        // Seconds 0 to 10 are stored as milliseconds and copied to
                        // CameraManager.REFOCUSING_DELAY, e.g. 3 becomes 3000 in both places.
                        CameraConnector.param_focusTime = dmcc_arg1 * 1000;
                        CameraManager.REFOCUSING_DELAY = CameraConnector.param_focusTime;
                    } break;
                    case DECODER_MAX_SCAN_TIMEOUT  :
                    {
                        if( (number_of_args != -1 && number_of_args != 1 ) || dmcc_arg1 < 0 || dmcc_arg1 > 120)
                            return "102";
                        // 0 to 120 seconds is stored as milliseconds; GET divides it back to
                        // seconds.
                        CameraConnector.param_timeout = dmcc_arg1 * 1000;
                    } break;
                    case COM_DMCC_RESPONSE  :
                    {
                        // && binds tighter than ||, so this reads as the count check, or the
                        // argument below 0, or above 2, the same as the parenthesised checks
                        // elsewhere.
                        if( number_of_args != -1 && number_of_args != 1 || dmcc_arg1 < 0 || dmcc_arg1 > 2)
                            return "102";
                        CameraConnector.param_dmcc_response = dmcc_arg1;
                    } break;
                    case COM_DMCC_HEADER  :
                    {
                        if( number_of_args != -1 && number_of_args != 1 || dmcc_arg1 < 0 || dmcc_arg1 > 2)
                            return "102";
                        CameraConnector.param_dmcc_header = dmcc_arg1;
                    } break;
                    case BEEP_GOOD:
                    {
                        // Both values are range-checked before either is stored, so a bad pitch
                        // also leaves the beep count unchanged.
                        if( (number_of_args != -1 && number_of_args != 2 )
                                || dmcc_arg1 < 0 || dmcc_arg1 > 3
                                || dmcc_arg2 < 0 || dmcc_arg2 > 2)
                            return "102";
                        else {
                            CameraConnector.numberOfBeeps = dmcc_arg1;
                            CameraConnector.beepPitch = dmcc_arg2;
                        }
                    } break;

                    case SYMBOL_MICROPDF417 :
                    {
                        if( (number_of_args != -1 && number_of_args != 1) )
                            return "102";

                        // Handled as a subcode of mw_command_arg1 with mask mw_command_arg2: 1
                        // enables and other values disable.
                        if( dmcc_arg1 == 1)
                            BarcodeScanner.MWBenableSubcode(mw_command_arg1,this.mw_command_arg2);
                        else
                            BarcodeScanner.MWBdisableSubcode(mw_command_arg1,this.mw_command_arg2);
                    } break;
                    
                    case LIGHT_INTERNAL_ENABLE      :
                    {
                        if( (number_of_args != -1 && number_of_args != 1) )
                            return "102";

                        // The value applies only when param_cameraMode is 0 or 3. In other modes
                        // the request still returns an empty reply without storing anything.
                        if( CameraConnector.param_cameraMode == 0 ||
                                CameraConnector.param_cameraMode == 3 )
                            CameraConnector.param_startWithFlash = dmcc_arg1 == 1;
                    } break;

                    case MULTICODE_NUMBER_OF_CODES:
                    {
                        if( (number_of_args != -1 && number_of_args != 1) || dmcc_arg1 < 1 || dmcc_arg1 > 255 )
                            return "102";
                        // The new total also caps each per-type maximum. With a total of 3, a
                        // param_max_DM of 5 drops to 3, while one of 2 stays 2.
                        CameraConnector.param_numberOfCodes = dmcc_arg1;

                        if (CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes)
                            CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
                        if (CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes)
                            CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
                        if (CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes)
                            CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
                        if (CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes)
                            CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;

                        // Flag 0x100 on code 0 follows the total: it is set when more than one
                        // code is allowed and cleared when the total is exactly one.
                        if (CameraConnector.param_numberOfCodes > 1)
                        {
                            BarcodeScanner.MWBenableFlag(0, 0x100);
                        }
                        else
                        {
                            BarcodeScanner.MWBdisableFlag(0, 0x100);
                        }
                    } break;
                    case MULTICODE_ALLOW_PARTIAL:
                    {
                        if( (number_of_args != -1 && number_of_args != 1) )
                            return "102";
                        CameraConnector.param_allowPartial = dmcc_arg1 == 1;
                    } break;
                    case MULTICODE_ALLOW_REREAD:
                    {
                        // Reread value range is 0 to 100 inclusive.
                        if( (number_of_args != -1 && number_of_args != 1) || dmcc_arg1 < 0 || dmcc_arg1 > 100 )
                            return "102";
                        CameraConnector.param_allowReRead = dmcc_arg1;
                    } break;
                    case MULTICODE_MAX_NUMBER_OF_CODES:
                    {
                        // Two values are needed: selector 0 to 5 and count 0 to 255. Selector 0
                        // with count 0 is refused, so the total never becomes 0.
                        if( (number_of_args != -1 && number_of_args != 2) ||
                                dmcc_arg1 < 0 || dmcc_arg1 > 5 ||
                                dmcc_arg2 < 0 || dmcc_arg2 > 255 ||
                                ( dmcc_arg1 == 0 && dmcc_arg2 == 0 ) )
                            return "102";
                        // Selector 0 repeats the MULTICODE_NUMBER_OF_CODES steps: store the total,
                        // clamp the per-type maxima, then update flag 0x100.
                        if( dmcc_arg1 == 0 )
                        {
                            CameraConnector.param_numberOfCodes = dmcc_arg2;
                            if (CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
                            if (CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
                            if (CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
                            if (CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;

                            if (CameraConnector.param_numberOfCodes > 1)
                            {
                                BarcodeScanner.MWBenableFlag(0, 0x100);
                            }
                            else
                            {
                                BarcodeScanner.MWBdisableFlag(0, 0x100);
                            }
                        }
                        else if( dmcc_arg1 == 1 )
                        {
                            // A per-type maximum may not exceed the current total, and 0 is
                            // allowed. Example: with a total of 4, the request 1 6 returns "104"
                            // and leaves param_max_DM unchanged.
                            if (dmcc_arg2 <= CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_DM = dmcc_arg2;
                            else
                                return "104" + "";
                        }
                        else if( dmcc_arg1 == 2 )
                        {
                            if (dmcc_arg2 <= CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_QR_Maxi_Aztec = dmcc_arg2;
                            else
                                return "104" + "";
                        }
                        else if( dmcc_arg1 == 3 )
                        {
                            if (dmcc_arg2 <= CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_1D_Stacked_Postal = dmcc_arg2;
                            else
                                return "104" + "";
                        }
                        else if( dmcc_arg1 == 5 )
                        {
                            // After selector 5, only 4 remains within the checked range; it
                            // matches no branch and ends in the final "102".
                            if (dmcc_arg2 <= CameraConnector.param_numberOfCodes)
                                CameraConnector.param_max_DotCode = dmcc_arg2;
                            else
                                return "104" + "";
                        }
                        else
                            return "102";
                    } break;

                    // Both identifiers are read-only, so SET answers "101" for either.
                    case DEVICE_ID      : // forbidden
                    case DEVICE_SERIAL_NUMBER   : // forbidden
                        return "101";

                    case SYMBOL_TELEPEN  :
                    {
                        if( (number_of_args != -1 && number_of_args != 1) )
                            return "102";

                        // Value 1 enables this symbology; any other value disables it.
                        if( dmcc_arg1 == 1 )
                            BarcodeScanner.MWBenableCode(mw_command_arg1 );
                        else
                            BarcodeScanner.MWBdisableCode(mw_command_arg1 );
                    } break;
                }
            } // end_of_UNION(operation == SET);
            else if (operation == Operation.OTHER) {
                // OTHER replies "501" only for TRIGGER and BEEP in this group; elsewhere OTHER
                // gets the empty reply.
                if( command == CommonData.DmccCommands.TRIGGER ||
                        command == CommonData.DmccCommands.BEEP )
                    return "501";
            }
        } // device and camera settings
        else if( commandOrdinal >= commandGroups[5] )
        {
            // This group handles SET only, so a GET for these commands returns an empty reply.
            if (operation == Operation.SET) {
                switch (command) {
                    case DECODER_THREADS_USED:
                        if (number_of_args != -1 && number_of_args != 1)
                            return "102";
                        // Out-of-range thread counts are not rejected. Anything below 1 or above
                        // PartialView.MAX_THREADS falls back to MAX_THREADS, e.g. 0 becomes
                        // MAX_THREADS.
                        if( dmcc_arg1 >= 1 && dmcc_arg1 <= PartialView.MAX_THREADS)
                            PartialView.param_maxThreads = dmcc_arg1;
                        else
                            PartialView.param_maxThreads = PartialView.MAX_THREADS;
                        break;
                    case DECODER_TARGET_DECODING:
                        if (number_of_args != -1 && number_of_args != 1)
                            return "102";
                        CameraConnector.param_targetDecodingEnabled = dmcc_arg1 == 1;
                        break;
                    case DECODER_CENTERING_WINDOW:
                        // Needs a count of 4 or -1. The four window values are mw_command_arg1,
                        // fixed at construction, followed by dmcc_arg1 to dmcc_arg3.
                        if (number_of_args != -1 && number_of_args != 4)
                            return "102";
                        CameraConnector.param_targetDecodingLeftPosition = mw_command_arg1;
                        CameraConnector.param_targetDecodingTopPosition = dmcc_arg1;
                        CameraConnector.param_targetDecodingWidth = dmcc_arg2;
                        CameraConnector.param_targetDecodingHeight = dmcc_arg3;
                        break;
                    case DECODER_DISPLAY_TARGET:
                        if (number_of_args != -1 && number_of_args != 1)
                            return "102";
                        CameraConnector.param_displayTargetEnabled = dmcc_arg1 == 1;
                        break;
                    case DECODER_ROI_PERCENT: {
                        if (number_of_args != -1 && number_of_args != 4)
                            return "102";
                        // Builds a new array with the same four-value layout as the centering
                        // window and passes it to PartialView.setDecoderROI along with
                        // CameraConnector.usePercentageROI and true.
                        PartialView.setDecoderROI
                                (
                                        new int[]{
                                                mw_command_arg1,
                                                dmcc_arg1,
                                                dmcc_arg2,
                                                dmcc_arg3
                                        },
                                        CameraConnector.usePercentageROI,
                                        true);
                    }
                    break;
                    case CAMERA_ZOOM:
                        if (number_of_args != -1 && number_of_args != 1)
                            return "102";
                        // Zoom level is stored without a range check.
                        PartialView.zoomLevel = dmcc_arg1;
                        break;
                    case CAMERA_ZOOM_PERCENT:
                        if (number_of_args != -1 && number_of_args != 1)
                            return "102";
                        // Chained assignment gives both zoom levels the same value.
                        PartialView.param_ZoomLevel1 =
                                PartialView.param_ZoomLevel2 = dmcc_arg1;
                        break;
                    default:
                        break;
                }
            }
        } // decoding window, zoom and threads

        // Reached after every successful SET and for any request that no branch answered.
        return ""; // no reply
    } // end_of_function_run(int,...)
};
