/*
 * Drives a USB TV tuner from Android through one shared instance. It finds a device whose vendor
 * and product ids match one of the listed pairs, waits for permission, opens the device and claims
 * the interfaces that hold bulk endpoints 0x81 and 0x02. Commands go out on the OUT endpoint as
 * messages with an 8-byte little-endian header built by makeCtrlMsg. TSDumpThread keeps a pool of
 * 200 direct 16 KiB buffers queued as UsbRequests on the IN endpoint, and each completed buffer is
 * either a reply or stream data. onResponseMsg parses a reply and wakes the thread blocked in
 * sendSyncCtrlMsg or Tune, while ReadData hands stream data to the caller by buffer index. Init
 * must succeed before Tune and StartTSData do anything, SignalThread polls statistics about every
 * five seconds while started, and DeInit stops both threads and releases the USB and native
 * resources.
 */
package com.soldalio.usbtuner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Every command, reply and buffer passes through the single instance from getBridge, so the fields
 * below are shared between the caller's thread, TSDumpThread, SignalThread and the broadcast
 * receiver.
 */
public class Bridge {

    /**
     * Sent as the third 32-bit field of every tune request, after the frequency in Hz and the
     * bandwidth code.
     */
    static private final int CYSTAL_FREQ = 12000000;

    private static final String ACTION_USB_PERMISSION = "com.soldalio.USB_PERMISSION";
    private static final String BROADACTION_ENTERBACKGROUND = "com.soldalio.enterbackground";
    private static final String TAG = "Bridge";
    /**
     * Header layout used by makeCtrlMsg and SmsMsgContainer: 16-bit type, 8-bit source id, 8-bit
     * destination id, 16-bit total length including the header, 16-bit flags, all little-endian.
     */
    static final int MSG_HEADER_SIZE = 8;
    /**
     * Written into the destination-id byte of every outgoing header; the source id is always 0.
     */
    private static final int HIF_TASK = 11;
    /**
     * Most message codes are offsets from this base, so MSG_SMS_GET_VERSION_EX_REQ is 500 + 168 =
     * 668 and its reply 669.
     */
    private static final int MSG_TYPE_BASE_VAL = 500;
    /**
     * Request and reply codes come in pairs where the reply is the request plus one, for example
     * 503 and 504; sendSyncCtrlMsg relies on that pairing to find the object it waits on.
     */
    private static final int MSG_SMS_GET_VERSION_REQ = (MSG_TYPE_BASE_VAL + 3);
    private static final int MSG_SMS_GET_VERSION_RES = (MSG_SMS_GET_VERSION_REQ + 1);
    private static final int MSG_SMS_MULTI_BRIDGE_CFG = (MSG_TYPE_BASE_VAL + 5);
    private static final int MSG_SMS_GPIO_CONFIG_REQ = (MSG_TYPE_BASE_VAL + 7);
    private static final int MSG_SMS_GPIO_CONFIG_RES = (MSG_SMS_GPIO_CONFIG_REQ + 1);
    private static final int MSG_SMS_GPIO_SET_LEVEL_REQ = (MSG_TYPE_BASE_VAL + 9);
    private static final int MSG_SMS_GPIO_SET_LEVEL_RES = (MSG_SMS_GPIO_SET_LEVEL_REQ + 1);
    private static final int MSG_SMS_GPIO_GET_LEVEL_REQ = (MSG_TYPE_BASE_VAL + 11);
    private static final int MSG_SMS_GPIO_GET_LEVEL_RES = (MSG_SMS_GPIO_GET_LEVEL_REQ + 1);
    private static final int MSG_SMS_EEPROM_BURN_IND = (MSG_TYPE_BASE_VAL + 13);
    private static final int MSG_SMS_LOG_ENABLE_CHANGE_REQ = (MSG_TYPE_BASE_VAL + 14);
    private static final int MSG_SMS_LOG_ENABLE_CHANGE_RES = (MSG_SMS_LOG_ENABLE_CHANGE_REQ + 1);
    private static final int MSG_SMS_SET_MAX_TX_MSG_LEN_REQ = (MSG_TYPE_BASE_VAL + 16);
    private static final int MSG_SMS_SET_MAX_TX_MSG_LEN_RES = (MSG_SMS_SET_MAX_TX_MSG_LEN_REQ + 1);
    private static final int MSG_SMS_SPI_HALFDUPLEX_TOKEN_HOST_TO_DEVICE = (MSG_TYPE_BASE_VAL + 18);
    private static final int MSG_SMS_SPI_HALFDUPLEX_TOKEN_DEVICE_TO_HOST = (MSG_TYPE_BASE_VAL + 19);
    private static final int MSG_SMS_CONFIGURE_RF_SWITCH_REQ = (MSG_TYPE_BASE_VAL + 24);
    private static final int MSG_SMS_CONFIGURE_RF_SWITCH_RES = (MSG_SMS_CONFIGURE_RF_SWITCH_REQ + 1);
    private static final int MSG_SMS_MRC_PATH_DISCONNECT_REQ = (MSG_TYPE_BASE_VAL + 26);
    private static final int MSG_SMS_MRC_PATH_DISCONNECT_RES = (MSG_SMS_MRC_PATH_DISCONNECT_REQ + 1);
    private static final int MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ = (MSG_TYPE_BASE_VAL + 28);
    private static final int MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_RES = (MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ + 1);
    private static final int MSG_SMS_RECEIVE_VHF_VIA_VHF_INPUT_REQ = (MSG_TYPE_BASE_VAL + 30);
    private static final int MSG_SMS_RECEIVE_VHF_VIA_VHF_INPUT_RES = (MSG_SMS_RECEIVE_VHF_VIA_VHF_INPUT_REQ + 1);
    /**
     * These register codes and several further down are given as absolute numbers instead of base
     * offsets; 0x217 is 535.
     */
    private static final int MSG_RD_REG_RFT_REQ = 0x217;
    private static final int MSG_RD_REG_RFT_RES = 0x218;
    private static final int MSG_WR_REG_RFT_REQ = 0x215;
    private static final int MSG_WR_REG_RFT_RES = 0x216;
    private static final int MSG_RD_REG_ALL_RFT_REQ = 0x219;
    private static final int MSG_RD_REG_ALL_RFT_RES = 0x21a;
    private static final int MSG_SMS_RFS_SELECT_REQ = (MSG_TYPE_BASE_VAL + 43);
    private static final int MSG_SMS_RFS_SELECT_RES = (MSG_SMS_RFS_SELECT_REQ + 1);
    private static final int MSG_SMS_MB_GET_VER_REQ = (MSG_TYPE_BASE_VAL + 45);
    private static final int MSG_SMS_MB_GET_VER_RES = (MSG_SMS_MB_GET_VER_REQ + 1);
    private static final int MSG_SMS_MB_WRITE_CFGFILE_REQ = (MSG_TYPE_BASE_VAL + 47);
    private static final int MSG_SMS_MB_WRITE_CFGFILE_RES = (MSG_SMS_MB_WRITE_CFGFILE_REQ + 1);
    private static final int MSG_SMS_MB_READ_CFGFILE_REQ = (MSG_TYPE_BASE_VAL + 49);
    private static final int MSG_SMS_MB_READ_CFGFILE_RES = (MSG_SMS_MB_READ_CFGFILE_REQ + 1);
    private static final int MSG_SMS_RF_TUNE_REQ = (MSG_TYPE_BASE_VAL + 61);
    private static final int MSG_SMS_RF_TUNE_RES = (MSG_SMS_RF_TUNE_REQ + 1);
    private static final int MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ = (MSG_TYPE_BASE_VAL + 58);
    private static final int MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_RES = (MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ + 1);

    //ISDB - T commands
    private static final int MSG_SMS_ISDBT_TUNE_REQ = (MSG_TYPE_BASE_VAL + 276);
    /**
     * The tune reply is not in SMS_SYNC_RESPONSE_MAP, so Tune waits for the signal-detected or
     * no-signal indication instead of this reply.
     */
    private static final int MSG_SMS_ISDBT_TUNE_RES = (MSG_SMS_ISDBT_TUNE_REQ + 1);
    private static final int MSG_SMS_RD_MEM_REQ = (MSG_TYPE_BASE_VAL + 52);
    private static final int MSG_SMS_RD_MEM_RES = (MSG_SMS_RD_MEM_REQ + 1);

    private static final int MSG_SMS_WR_MEM_REQ = (MSG_TYPE_BASE_VAL + 54);
    private static final int MSG_SMS_WR_MEM_RES = (MSG_SMS_WR_MEM_REQ + 1);
    private static final int MSG_SMS_UPDATE_MEM_REQ = (MSG_TYPE_BASE_VAL + 56);
    private static final int MSG_SMS_UPDATE_MEM_RES = (MSG_SMS_UPDATE_MEM_REQ + 1);

    private static final int MSG_SMS_ISDBT_ENABLE_HIGH_MOBILITY_REQ = (MSG_TYPE_BASE_VAL + 63);
    private static final int MSG_SMS_ISDBT_ENABLE_HIGH_MOBILITY_RES = (MSG_SMS_ISDBT_ENABLE_HIGH_MOBILITY_REQ + 1);

    private static final int MSG_SMS_ISDBT_SB_RECEPTION_REQ = (MSG_TYPE_BASE_VAL + 65);
    private static final int MSG_SMS_ISDBT_SB_RECEPTION_RES = (MSG_SMS_ISDBT_SB_RECEPTION_REQ + 1);

    private static final int MSG_SMS_EEPROM_WRITE_REQ = (MSG_TYPE_BASE_VAL + 71);
    private static final int MSG_SMS_EEPROM_WRITE_RES = (MSG_SMS_EEPROM_WRITE_REQ + 1);

    private static final int MSG_SMS_CUSTOM_READ_REQ = (MSG_TYPE_BASE_VAL + 74);
    private static final int MSG_SMS_CUSTOM_READ_RES = (MSG_SMS_CUSTOM_READ_REQ + 1);

    private static final int MSG_SMS_CUSTOM_WRITE_REQ = (MSG_TYPE_BASE_VAL + 76);
    private static final int MSG_SMS_CUSTOM_WRITE_RES = (MSG_SMS_CUSTOM_WRITE_REQ + 1);

    /* Messages used to initialize receiving entity                               */
    private static final int MSG_SMS_INIT_DEVICE_REQ = (MSG_TYPE_BASE_VAL + 78);
    private static final int MSG_SMS_INIT_DEVICE_RES = (MSG_SMS_INIT_DEVICE_REQ + 1);

    private static final int MSG_SMS_SET_OUTPUT_MODE_REQ = (MSG_TYPE_BASE_VAL + 84);
    private static final int MSG_SMS_SET_OUTPUT_MODE_RES = (MSG_SMS_SET_OUTPUT_MODE_REQ + 1);

    private static final int MSG_SMS_ATSC_SET_ALL_IP_REQ = (MSG_TYPE_BASE_VAL + 80);
    private static final int MSG_SMS_ATSC_SET_ALL_IP_RES = (MSG_SMS_ATSC_SET_ALL_IP_REQ + 1);
    private static final int MSG_SMS_ATSC_START_ENSEMBLE_REQ = (MSG_TYPE_BASE_VAL + 82);
    private static final int MSG_SMS_ATSC_START_ENSEMBLE_RES = (MSG_SMS_ATSC_START_ENSEMBLE_REQ + 1);
    private static final int MSG_SMS_SUB_CHANNEL_START_REQ = (MSG_TYPE_BASE_VAL + 89);
    private static final int MSG_SMS_SUB_CHANNEL_START_RES = (MSG_SMS_SUB_CHANNEL_START_REQ + 1);
    private static final int MSG_SMS_SUB_CHANNEL_STOP_REQ = (MSG_TYPE_BASE_VAL + 91);
    private static final int MSG_SMS_SUB_CHANNEL_STOP_RES = (MSG_SMS_SUB_CHANNEL_STOP_REQ + 1);

    private static final int MSG_SMS_ATSC_IP_FILTER_ADD_REQ = (MSG_TYPE_BASE_VAL + 93);
    private static final int MSG_SMS_ATSC_IP_FILTER_ADD_RES = (MSG_SMS_ATSC_IP_FILTER_ADD_REQ + 1);
    private static final int MSG_SMS_ATSC_IP_FILTER_REMOVE_REQ = (MSG_TYPE_BASE_VAL + 95);
    private static final int MSG_SMS_ATSC_IP_FILTER_REMOVE_RES = (MSG_SMS_ATSC_IP_FILTER_REMOVE_REQ + 1);
    private static final int MSG_SMS_ATSC_IP_FILTER_REMOVE_ALL_REQ = (MSG_TYPE_BASE_VAL + 97);
    private static final int MSG_SMS_ATSC_IP_FILTER_REMOVE_ALL_RES = (MSG_SMS_ATSC_IP_FILTER_REMOVE_ALL_REQ + 1);
    private static final int MSG_SMS_ATSC_IP_FILTER_GET_LIST_REQ = (MSG_TYPE_BASE_VAL + 86);
    private static final int MSG_SMS_ATSC_IP_FILTER_GET_LIST_RES = (MSG_SMS_ATSC_IP_FILTER_GET_LIST_REQ + 1);
    private static final int MSG_SMS_ATSC_SLT_EXIST_IND = (MSG_TYPE_BASE_VAL + 112);
    private static final int MSG_SMS_ATSC_NO_SLT_IND = (MSG_TYPE_BASE_VAL + 113);

    private static final int MSG_SMS_ADD_PID_FILTER_REQ = (MSG_TYPE_BASE_VAL + 101);
    private static final int MSG_SMS_ADD_PID_FILTER_RES = (MSG_SMS_ADD_PID_FILTER_REQ + 1);
    private static final int MSG_SMS_REMOVE_PID_FILTER_REQ = (MSG_TYPE_BASE_VAL + 103);
    private static final int MSG_SMS_REMOVE_PID_FILTER_RES = (MSG_SMS_REMOVE_PID_FILTER_REQ + 1);
    private static final int MSG_SMS_GET_PID_FILTER_LIST_REQ = (MSG_TYPE_BASE_VAL + 108);
    private static final int MSG_SMS_GET_PID_FILTER_LIST_RES = (MSG_SMS_GET_PID_FILTER_LIST_REQ + 1);
    private static final int MSG_SMS_POWER_DOWN_REQ = (MSG_TYPE_BASE_VAL + 110);
    private static final int MSG_SMS_POWER_DOWN_RES = (MSG_SMS_POWER_DOWN_REQ + 1);

    private static final int MSG_SMS_DAB_CHANNEL = (MSG_TYPE_BASE_VAL + 107);

    private static final int MSG_SMS_FAST_INFORMATION_CHANNEL_REQ = (MSG_TYPE_BASE_VAL + 105);
    private static final int MSG_SMS_FAST_INFORMATION_CHANNEL_RES = (MSG_SMS_FAST_INFORMATION_CHANNEL_REQ + 1);

    private static final int MSG_SMS_GET_STATISTICS_REQ = (MSG_TYPE_BASE_VAL + 115);
    private static final int MSG_SMS_GET_STATISTICS_RES = (MSG_SMS_GET_STATISTICS_REQ + 1);

    private static final int MSG_SMS_SCAN_START_REQ = (MSG_TYPE_BASE_VAL + 118);
    private static final int MSG_SMS_SCAN_START_RES = (MSG_SMS_SCAN_START_REQ + 1);
    private static final int MSG_SMS_SCAN_STOP_REQ = (MSG_TYPE_BASE_VAL + 120);
    private static final int MSG_SMS_SCAN_STOP_RES = (MSG_SMS_SCAN_STOP_REQ + 1);

    private static final int MSG_SMS_LOG_ITEM = (MSG_TYPE_BASE_VAL + 124);

    private static final int MSG_SMS_SCAN_PROGRESS_IND = (MSG_TYPE_BASE_VAL + 122);
    private static final int MSG_SMS_SCAN_COMPLETE_IND = (MSG_TYPE_BASE_VAL + 123);
    private static final int MSG_SMS_DAB_SUBCHANNEL_RECONFIG_REQ = (MSG_TYPE_BASE_VAL + 128);
    private static final int MSG_SMS_DAB_SUBCHANNEL_RECONFIG_RES = (MSG_SMS_DAB_SUBCHANNEL_RECONFIG_REQ + 1);

    /**
     * Firmware download sends one of these per 228-byte chunk, which is why printMsg skips both
     * this request and its reply.
     */
    private static final int MSG_SMS_DATA_DOWNLOAD_REQ = (MSG_TYPE_BASE_VAL + 160);
    private static final int MSG_SMS_DATA_DOWNLOAD_RES = (MSG_SMS_DATA_DOWNLOAD_REQ + 1);
    private static final int MSG_SMS_DATA_VALIDITY_REQ = (MSG_TYPE_BASE_VAL + 162);
    private static final int MSG_SMS_DATA_VALIDITY_RES = (MSG_SMS_DATA_VALIDITY_REQ + 1);

    private static final int MSG_SMS_SWDOWNLOAD_TRIGGER_REQ = (MSG_TYPE_BASE_VAL + 164);
    private static final int MSG_SMS_SWDOWNLOAD_TRIGGER_RES = (MSG_SMS_SWDOWNLOAD_TRIGGER_REQ + 1);
    private static final int MSG_SMS_SWDOWNLOAD_BACKDOOR_REQ = (MSG_TYPE_BASE_VAL + 166);
    private static final int MSG_SMS_SWDOWNLOAD_BACKDOOR_RES = (MSG_SMS_SWDOWNLOAD_BACKDOOR_REQ + 1);
    /**
     * First command sent by InitSmsTuner; its reply fills mVersion, whose text label decides
     * whether firmware is downloaded.
     */
    private static final int MSG_SMS_GET_VERSION_EX_REQ = (MSG_TYPE_BASE_VAL + 168);
    private static final int MSG_SMS_GET_VERSION_EX_RES = (MSG_SMS_GET_VERSION_EX_REQ + 1);
    private static final int MSG_SMS_CLOCK_OUTPUT_CONFIG_REQ = (MSG_TYPE_BASE_VAL + 170);
    private static final int MSG_SMS_CLOCK_OUTPUT_CONFIG_RES = (MSG_SMS_CLOCK_OUTPUT_CONFIG_REQ + 1);

    private static final int MSG_SMS_I2C_SET_FREQ_REQ = (MSG_TYPE_BASE_VAL + 185);
    private static final int MSG_SMS_I2C_SET_FREQ_RES = (MSG_SMS_I2C_SET_FREQ_REQ + 1);
    private static final int MSG_SMS_GENERIC_I2C_REQ = (MSG_TYPE_BASE_VAL + 187);
    private static final int MSG_SMS_GENERIC_I2C_RES = (MSG_SMS_GENERIC_I2C_REQ + 1);
    private static final int MSG_SMS_HO_PEEK_FREQ_IND = (MSG_TYPE_BASE_VAL + 142);
    private static final int MSG_SMS_DATA_MSG = (MSG_TYPE_BASE_VAL + 199);
    private static final int MSG_SMS_DVBT_BDA_DATA = (MSG_TYPE_BASE_VAL + 193);
    private static final int MSG_SMS_SET_AES128_KEY_REQ = (MSG_TYPE_BASE_VAL + 315);
    private static final int MSG_SMS_SET_AES128_KEY_RES = (MSG_SMS_SET_AES128_KEY_REQ + 1);

    //Low level group
    private static final int MSG_TABLE_UPLOAD_REQ = (MSG_TYPE_BASE_VAL + 200);
    private static final int MSG_TABLE_UPLOAD_RES = (MSG_TABLE_UPLOAD_REQ + 1);

    private static final int MSG_SW_RELOAD_REQ = (MSG_TYPE_BASE_VAL + 197);
    private static final int MSG_SW_RELOAD_START_REQ = (MSG_TYPE_BASE_VAL + 202);
    private static final int MSG_SW_RELOAD_START_RES = (MSG_SW_RELOAD_START_REQ + 1);
    private static final int MSG_SW_RELOAD_EXEC_REQ = (MSG_TYPE_BASE_VAL + 204);
    private static final int MSG_SW_RELOAD_EXEC_RES = (MSG_SW_RELOAD_EXEC_REQ + 1);

    private static final int MSG_SMS_SPI_INT_LINE_SET_REQ = (MSG_TYPE_BASE_VAL + 210);
    private static final int MSG_SMS_SPI_INT_LINE_SET_RES = (MSG_SMS_SPI_INT_LINE_SET_REQ + 1);
    private static final int MSG_SMS_GPIO_CONFIG_EX_REQ = (MSG_TYPE_BASE_VAL + 212);
    private static final int MSG_SMS_GPIO_CONFIG_EX_RES = (MSG_SMS_GPIO_CONFIG_EX_REQ + 1);
    private static final int MSG_SMS_WATCHDOG_ACT_REQ = (MSG_TYPE_BASE_VAL + 216);
    private static final int MSG_SMS_WATCHDOG_ACT_RES = (MSG_SMS_WATCHDOG_ACT_REQ + 1);
    private static final int MSG_SMS_LOOPBACK_REQ = (MSG_TYPE_BASE_VAL + 218);
    private static final int MSG_SMS_LOOPBACK_RES = (MSG_SMS_LOOPBACK_REQ + 1);

    private static final int MSG_SMS_DATA_PUMP_IND = (MSG_TYPE_BASE_VAL + 229);
    private static final int MSG_SMS_DATA_PUMP_REQ = (MSG_TYPE_BASE_VAL + 230);
    private static final int MSG_SMS_DATA_PUMP_RES = (MSG_SMS_DATA_PUMP_REQ + 1);
    private static final int MSG_SMS_FLASH_DL_REQ = (MSG_TYPE_BASE_VAL + 232);
    private static final int MSG_SMS_FLASH_DL_RES = (MSG_SMS_FLASH_DL_REQ + 1);
    private static final int MSG_SMS_EXEC_TEST_1_REQ = (MSG_TYPE_BASE_VAL + 234);
    private static final int MSG_SMS_EXEC_TEST_1_RES = (MSG_SMS_EXEC_TEST_1_REQ + 1);
    private static final int MSG_SMS_EXT_ANTENNA_REQ = (MSG_TYPE_BASE_VAL + 246);
    private static final int MSG_SMS_EXT_ANTENNA_RES = (MSG_SMS_EXT_ANTENNA_REQ + 1);
    private static final int MSG_SMS_FM_RADIO_BLOCK_IND = (MSG_TYPE_BASE_VAL + 254);
    private static final int MSG_SMS_HO_INBAND_POWER_IND = (MSG_TYPE_BASE_VAL + 131);

    private static final int MSG_SMS_HO_PER_SLICES_IND = (MSG_TYPE_BASE_VAL + 130);
    private static final int MSG_HELP_INT = (MSG_TYPE_BASE_VAL + 39);
    private static final int MSG_RUN_SCRIPT_INT = (MSG_TYPE_BASE_VAL + 40);
    private static final int MSG_SMS_WAIT_CMD = 599;
    private static final int MSG_SMS_SEND_DUMP = 617;
    private static final int MSG_SMS_MANUAL_DEMOD_REQ = 632;
    private static final int MSG_SMS_HO_TUNE_ON_REQ = 636;
    private static final int MSG_SMS_HO_TUNE_ON_RES = 637;
    private static final int MSG_SMS_HO_TUNE_OFF_REQ = 638;
    private static final int MSG_SMS_HO_TUNE_OFF_RES = 639;
    private static final int MSG_SMS_HO_PEEK_FREQ_REQ = 640;
    private static final int MSG_SMS_HO_PEEK_FREQ_RES = 641;
    private static final int MSG_SMS_MB_ATTEN_SET_REQ = 643;
    private static final int MSG_SMS_MB_ATTEN_SET_RES = MSG_SMS_MB_ATTEN_SET_REQ + 1;
    private static final int SMS_HOST_LIB = 150;
    private static final int MSG_SMS_EWS_INBAND_REQ = 541;
    private static final int MSG_SMS_EWS_INBAND_RES = 542;
    private static final int MSG_SMS_TRANSMISSION_IND = 782;
    private static final int MSG_SMS_PID_STATISTICS_IND = 783;
    private static final int MSG_SMS_POWER_DOWN_IND = 784;
    private static final int MSG_SMS_POWER_DOWN_CONF = 785;
    private static final int MSG_SMS_POWER_UP_IND = 786;
    private static final int MSG_SMS_POWER_UP_CONF = 787;
    private static final int MSG_SMS_POWER_MODE_SET_REQ = 790;
    private static final int MSG_SMS_POWER_MODE_SET_RES = 791;
    private static final int MSG_SMS_DEBUG_HOST_EVENT_REQ = 792;
    private static final int MSG_SMS_DEBUG_HOST_EVENT_RES = MSG_SMS_DEBUG_HOST_EVENT_REQ + 1;

    private static final int MSG_SMS_RAW_CAPTURE_START_REQ = 720;
    private static final int MSG_SMS_RAW_CAPTURE_START_RES = MSG_SMS_RAW_CAPTURE_START_REQ + 1;
    private static final int MSG_SMS_RAW_CAPTURE_ABORT_REQ = 722;
    private static final int MSG_SMS_RAW_CAPTURE_ABORT_RES = MSG_SMS_RAW_CAPTURE_ABORT_REQ + 1;
    private static final int MSG_SMS_GET_STATISTICS_EX_REQ = 653;
    private static final int MSG_SMS_GET_STATISTICS_EX_RES = MSG_SMS_GET_STATISTICS_EX_REQ + 1;

    private static final int MSG_SMS_NEW_CRYSTAL_REQ = (MSG_TYPE_BASE_VAL + 294);
    private static final int MSG_SMS_NEW_CRYSTAL_RES = (MSG_SMS_NEW_CRYSTAL_REQ + 1);

    private static final int MSG_SMS_TSE_ENABLE_REQ = (MSG_TYPE_BASE_VAL + 366);
    private static final int MSG_SMS_TSE_ENABLE_RES = (MSG_SMS_TSE_ENABLE_REQ + 1);

    //CMMB commands
    private static final int MSG_SMS_CMMB_ADD_CHANNEL_FILTER_REQ = (MSG_TYPE_BASE_VAL + 268);
    private static final int MSG_SMS_CMMB_ADD_CHANNEL_FILTER_RES = (MSG_SMS_CMMB_ADD_CHANNEL_FILTER_REQ + 1);
    private static final int MSG_SMS_CMMB_REMOVE_CHANNEL_FILTER_REQ = (MSG_TYPE_BASE_VAL + 270);
    private static final int MSG_SMS_CMMB_REMOVE_CHANNEL_FILTER_RES = (MSG_SMS_CMMB_REMOVE_CHANNEL_FILTER_REQ + 1);

    private static final int MSG_SMS_CMMB_START_CONTROL_INFO_REQ = (MSG_TYPE_BASE_VAL + 272);
    private static final int MSG_SMS_CMMB_START_CONTROL_INFO_RES = (MSG_SMS_CMMB_START_CONTROL_INFO_REQ + 1);
    private static final int MSG_SMS_CMMB_STOP_CONTROL_INFO_REQ = (MSG_TYPE_BASE_VAL + 274);
    private static final int MSG_SMS_CMMB_STOP_CONTROL_INFO_RES = (MSG_SMS_CMMB_STOP_CONTROL_INFO_REQ + 1);

    private static final int MSG_SMS_CMMB_GET_CONTROL_TABLE_REQ_OBSOLETE = (MSG_TYPE_BASE_VAL + 256);
    private static final int MSG_SMS_CMMB_GET_CONTROL_TABLE_RES_OBSOLETE = (MSG_SMS_CMMB_GET_CONTROL_TABLE_REQ_OBSOLETE + 1);
    private static final int MSG_SMS_CMMB_INJECT_TABLE_REQ_OBSOLETE = (MSG_TYPE_BASE_VAL + 252);
    private static final int MSG_SMS_CMMB_INJECT_TABLE_RES_OBSOLETE = (MSG_SMS_CMMB_INJECT_TABLE_REQ_OBSOLETE + 1);
    private static final int MSG_SMS_CMMB_GET_NETWORKS_REQ = (MSG_TYPE_BASE_VAL + 260);
    private static final int MSG_SMS_CMMB_GET_NETWORKS_RES = (MSG_SMS_CMMB_GET_NETWORKS_REQ + 1);
    private static final int MSG_SMS_CMMB_START_SERVICE_REQ = (MSG_TYPE_BASE_VAL + 262);
    private static final int MSG_SMS_CMMB_START_SERVICE_RES = (MSG_SMS_CMMB_START_SERVICE_REQ + 1);
    private static final int MSG_SMS_CMMB_STOP_SERVICE_REQ = (MSG_TYPE_BASE_VAL + 264);
    private static final int MSG_SMS_CMMB_STOP_SERVICE_RES = (MSG_SMS_CMMB_STOP_SERVICE_REQ + 1);
    private static final int MSG_SMS_CMMB_GET_NET_OF_FREQ_REQ_OBSOLETE = (MSG_TYPE_BASE_VAL + 248);
    private static final int MSG_SMS_CMMB_GET_NET_OF_FREQ_RES_OBSOLETE = (MSG_SMS_CMMB_GET_NET_OF_FREQ_REQ_OBSOLETE + 1);
    private static final int MSG_SMS_CMMB_CA_SERVICE_IND = (MSG_TYPE_BASE_VAL + 303);

    private static final int MSG_SMS_HOST_NOTIFICATION_IND = 755;
    private static final int MSG_SMS_BATTERY_LEVEL_REQ = 750;
    private static final int MSG_SMS_BATTERY_LEVEL_RES = MSG_SMS_BATTERY_LEVEL_REQ + 1;
    private static final int MSG_SMS_ENABLE_STAT_IN_I2C_REQ = 649;
    private static final int MSG_SMS_ENABLE_STAT_IN_I2C_RES = MSG_SMS_ENABLE_STAT_IN_I2C_REQ + 1;

    private static final int MSG_LAST_MSG_TYPE = MSG_TYPE_BASE_VAL + 400;

    private static final int MSG_SMS_INTERFACE_LOCK_IND = (MSG_TYPE_BASE_VAL + 305);
    private static final int MSG_SMS_INTERFACE_UNLOCK_IND = (MSG_TYPE_BASE_VAL + 306);

    /* Messages used by SPI configuration runtime commands                        */
    private static final int MSG_SMS_CONFIG_SPI_REQ = (MSG_TYPE_BASE_VAL + 296);
    private static final int MSG_SMS_CONFIG_SPI_RES = (MSG_SMS_CONFIG_SPI_REQ + 1);
    private static final int MSG_SMS_I2C_SHORT_STAT_IND = (MSG_TYPE_BASE_VAL + 298);
    private static final int MSG_SMS_START_IR_REQ = (MSG_TYPE_BASE_VAL + 300);
    private static final int MSG_SMS_START_IR_RES = (MSG_SMS_START_IR_REQ + 1);
    private static final int MSG_SMS_IR_SAMPLES_IND = (MSG_TYPE_BASE_VAL + 302);
    private static final int MSG_SMS_SWITCH_HOST_INTERFACE_REQ = (MSG_TYPE_BASE_VAL + 156);
    private static final int MSG_SMS_SWITCH_HOST_INTERFACE_RES = (MSG_SMS_SWITCH_HOST_INTERFACE_REQ + 1);
    private static final int MSG_SMS_SPI_SET_BUS_WIDTH_REQ = (MSG_TYPE_BASE_VAL + 238);
    private static final int MSG_SMS_SPI_SET_BUS_WIDTH_RES = (MSG_SMS_SPI_SET_BUS_WIDTH_REQ + 1);
    private static final int MSG_SMS_IS_BUF_FREE_REQ = (MSG_TYPE_BASE_VAL + 244);
    private static final int MSG_SMS_IS_BUF_FREE_RES = (MSG_SMS_IS_BUF_FREE_REQ + 1);
    private static final int REQUEST_COMMAND_WRITE = 0x40;
    private static final int REQUEST_COMMAND_READ = 0xc0;

    private static final int MSG_HDR_FLAG_STATIC_MSG = 0x01;
    private static final int MSG_SMS_ROSUM_BUFF = 812;
    private static final int MSG_SMS_SEND_ROSUM_BUFF_REQ = (MSG_TYPE_BASE_VAL + 310);
    private static final int MSG_SMS_SEND_ROSUM_BUFF_RES = (MSG_SMS_SEND_ROSUM_BUFF_REQ + 1);
    /**
     * These two indications are what Tune waits for: onResponseMsg sets mLockState to true or
     * false and wakes the Tune caller.
     */
    private static final int MSG_SMS_SIGNAL_DETECTED_IND = (MSG_TYPE_BASE_VAL + 327);
    private static final int MSG_SMS_NO_SIGNAL_IND = (MSG_TYPE_BASE_VAL + 328);

    // smartcard commands
    private static final int MSG_SMS_SMART_CARD_INIT_REQ = (MSG_TYPE_BASE_VAL + 360);
    private static final int MSG_SMS_SMART_CARD_INIT_RES = (MSG_SMS_SMART_CARD_INIT_REQ + 1);

    // Generic commands used to read generic data from Flash EEPROM
    private static final int MSG_SMS_GENERIC_EPROM_WRITE_REQ = (MSG_TYPE_BASE_VAL + 67); //MsgHeader + { offset, size, data }
    private static final int MSG_SMS_GENERIC_EPROM_WRITE_RES = (MSG_SMS_GENERIC_EPROM_WRITE_REQ + 1);
    private static final int MSG_SMS_GENERIC_EPROM_READ_REQ = (MSG_TYPE_BASE_VAL + 69); //MsgHeader + { offset, size }
    private static final int MSG_SMS_GENERIC_EPROM_READ_RES = (MSG_SMS_GENERIC_EPROM_READ_REQ + 1);
    private static final int MSG_SMS_SEND_HOST_DATA_TO_DEMUX_REQ = (MSG_TYPE_BASE_VAL + 398);
    private static final int MSG_SMS_SEND_HOST_DATA_TO_DEMUX_RES = (MSG_SMS_SEND_HOST_DATA_TO_DEMUX_REQ + 1);

    /**
     * A buffer whose type field equals this code is treated by IsResponse as stream data, not as a
     * reply.
     */
    private static final int SMS_DATA_QUICK_HEADER = 607;
    private static final int MSG_SMS_MBBMS_WRITE_REQ = (MSG_TYPE_BASE_VAL + 317);
    private static final int MSG_SMS_MBBMS_WRITE_RES = (MSG_SMS_MBBMS_WRITE_REQ + 1);
    private static final int MSG_SMS_MBBMS_READ_IND = (MSG_TYPE_BASE_VAL + 319);

    private static final int MSG_SMS_IQ_STREAM_START_REQ = 820;
    private static final int MSG_SMS_IQ_STREAM_START_RES = 821;
    private static final int MSG_SMS_IQ_STREAM_STOP_REQ = 822;
    private static final int MSG_SMS_IQ_STREAM_STOP_RES = 823;
    private static final int MSG_SMS_IQ_STREAM_DATA_BLOCK = 824;

    private static final int MSG_SMS_MRC_BRINGUP_SLAVE_REQ = 832;
    private static final int MSG_SMS_MRC_BRINGUP_SLAVE_RES = 833;

    private static final int MSG_SMS_MRC_SHUTDOWN_SLAVE_REQ = 830;
    private static final int MSG_SMS_MRC_SHUTDOWN_SLAVE_RES = 831;

    private static final int MSG_SMS_MRC_MODE_CHANGE_REQ = 840;
    private static final int MSG_SMS_MRC_MODE_CHANGE_RES = 841;

    private static final int MSG_SMS_EXTERNAL_LNA_CTRL_REQ = 834;
    private static final int MSG_SMS_EXTERNAL_LNA_CTRL_RES = 835;

    private static final int MSG_SMS_SET_PERIODIC_STATISTICS_REQ = 836;
    private static final int MSG_SMS_SET_PERIODIC_STATISTICS_RES = 837;

    private static final int MSG_SMS_CMMB_SET_AUTO_OUTPUT_TS0_REQ = 838;
    private static final int MSG_SMS_CMMB_SET_AUTO_OUTPUT_TS0_RES = 839;

    private static final int MSG_RESYNC_REQ = 852;

    private static final int MSG_SMS_CMMB_GET_SHORT_STATISTICS_REQ = 868;
    private static final int MSG_SMS_CMMB_GET_SHORT_STATISTICS_RES = 869;

    private static final int MSG_SMS_LED_CONFIG_REQ = 870;
    private static final int MSG_SMS_LED_CONFIG_RES = 871;

    private static final int MSG_PWM_ANTENNA_REQ = 872;
    private static final int MSG_PWM_ANTENNA_RES = 873;

    private static final int MSG_SMS_CMMB_SMD_SN_REQ = 874;
    private static final int MSG_SMS_CMMB_SMD_SN_RES = 875;

    private static final int MSG_SMS_CMMB_SET_CA_CW_REQ = 876;
    private static final int MSG_SMS_CMMB_SET_CA_CW_RES = 877;

    private static final int MSG_SMS_CMMB_SET_CA_SALT_REQ = 878;
    private static final int MSG_SMS_CMMB_SET_CA_SALT_RES = 879;

    private static final int MSG_SMS_NSCD_INIT_REQ = 880;
    private static final int MSG_SMS_NSCD_INIT_RES = 881;

    private static final int MSG_SMS_NSCD_PROCESS_SECTION_REQ = 882;
    private static final int MSG_SMS_NSCD_PROCESS_SECTION_RES = 883;

    private static final int MSG_SMS_DBD_CREATE_OBJECT_REQ = 884;
    private static final int MSG_SMS_DBD_CREATE_OBJECT_RES = 885;

    private static final int MSG_SMS_DBD_CONFIGURE_REQ = 886;
    private static final int MSG_SMS_DBD_CONFIGURE_RES = 887;

    private static final int MSG_SMS_DBD_SET_KEYS_REQ = 888;
    private static final int MSG_SMS_DBD_SET_KEYS_RES = 889;

    private static final int MSG_SMS_DBD_PROCESS_HEADER_REQ = 890;
    private static final int MSG_SMS_DBD_PROCESS_HEADER_RES = 891;

    private static final int MSG_SMS_DBD_PROCESS_DATA_REQ = 892;
    private static final int MSG_SMS_DBD_PROCESS_DATA_RES = 893;

    private static final int MSG_SMS_DBD_PROCESS_GET_DATA_REQ = 894;
    private static final int MSG_SMS_DBD_PROCESS_GET_DATA_RES = 895;

    private static final int MSG_SMS_NSCD_OPEN_SESSION_REQ = 896;
    private static final int MSG_SMS_NSCD_OPEN_SESSION_RES = 897;

    private static final int MSG_SMS_LOG_EX_ITEM = 855;

    private static final int MSG_SMS_CMMB_GET_MRC_STATISTICS_REQ = 853;
    private static final int MSG_SMS_CMMB_GET_MRC_STATISTICS_RES = 854;

    private static final int MSG_SMS_SMART_CARD_WRITE_REQ = 862;
    private static final int MSG_SMS_SMART_CARD_WRITE_RES = 863;

    private static final int MSG_SMS_SLAVE_DEVICE_DETECTED = 804;
    private static final int MSG_SMS_MRC_WATCHDOG_TRIGGERED_IND = 857;

    private static final int MSG_SMS_USER_MSG_REQ = 858;
    private static final int MSG_SMS_USER_MSG_RES = 859;
    private static final int MSG_SMS_SMART_CARD_READ_IND = 864;

    private static final int MSG_SMS_SLEEP_RESUME_COMP_IND = (MSG_TYPE_BASE_VAL + 155);

    private static final int MSG_SMS_BACKGROUND_SCAN_FLAG_CHANGE_REQ = 520;
    private static final int MSG_SMS_BACKGROUND_SCAN_FLAG_CHANGE_RES = 521;

    private static final int MSG_SMS_BACKGROUND_SCAN_SIGNAL_DETECTED_IND = 522;
    private static final int MSG_SMS_BACKGROUND_SCAN_NO_SIGNAL_IND = 523;

    private static final int MSG_SMS_RAW_CAPTURE_COMPLETE_IND = 728;

    private static final int MSG_SMS_DEVICE_DATA_LOSS_IND = 856;
    private static final int MSG_SMS_SEND_EMM_REQ = 740;
    private static final int MSG_SMS_SEND_EMM_RES = 741;

    private static final int MSG_SMS_DISABLE_TS_INTERFACE_REQ = 742;
    private static final int MSG_SMS_DISABLE_TS_INTERFACE_RES = 743;

    private static final int MSG_SMS_ENBALE_TS_INTERFACE_REQ = 736;
    private static final int MSG_SMS_ENBALE_TS_INTERFACE_RES = 737;

    private static final int MSG_SMS_GET_EEPROM_VERSION_REQ = 825;
    private static final int MSG_SMS_GET_EEPROM_VERSION_RES = 826;

    /**
     * Size of each pooled buffer and of each queued IN request; also the upper limit for
     * getDataLength and SetReadSize.
     */
    private static final int SIZE = 16 * 1024;

    /**
     * Each error code is ORed with the message type shifted left 16 in SendBroadcast_TunerError
     * before it is broadcast.
     */
    private static final int ERROR_CODE_BULKTRANSFER_ERROR = 0x80000003;
    private static final int ERROR_CODE_SENDCTRLMSG_TIMEOUT = 0x80000002;
    private static final int ERROR_CODE_UNDEFINE = 0x80000001;

    /**
     * Milliseconds sendSyncCtrlMsg waits for a reply; SignalThread.exitSignal waits half of it,
     * 500 ms, for the thread to finish.
     */
    private static final int DEFAULT_SYNC_REQUEST_TIMEOUT = 1000;

    /**
     * Milliseconds Tune waits for a lock or no-signal indication before it gives up and reports no
     * lock.
     */
    private static final int TUNE_WAIT_MILISECONDS = 3000;
    private static final int FREQ_LOCKED = 1;
    private static final int FREQ_UNLOCK = 0;

    private static final int LOCAL_TUNE = (MSG_TYPE_BASE_VAL + 350);
    private static final int LOCAL_IFFT_H_ICI = (MSG_TYPE_BASE_VAL + 351);
    /**
     * DEVICE_VID and DEVICE_PID are parallel arrays: CheckDeviceID accepts a product id only when
     * it sits at the same index as the first matching vendor id.
     */
    private static final int DEVICE_VID[] = {0x1F4D, 0x1887, 0x1D19};
    private static final int DEVICE_PID[] = {0xA230, 0x600, 0x1105};
    /**
     * Only replies listed here get a wait object in m_ResMap; sendSyncCtrlMsg for a request whose
     * reply is missing sends nothing and returns 0, which every caller treats as failure.
     */
    private static final int SMS_SYNC_RESPONSE_MAP[] = {
            MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_RES,
            MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_RES,
            MSG_SMS_ADD_PID_FILTER_RES,
            MSG_SMS_REMOVE_PID_FILTER_RES,
            MSG_SMS_GET_PID_FILTER_LIST_RES,
            MSG_SMS_DATA_DOWNLOAD_RES,
            MSG_SMS_DATA_VALIDITY_RES,
            MSG_SMS_SWDOWNLOAD_TRIGGER_RES,
            MSG_SMS_GET_VERSION_EX_RES,
            MSG_SMS_INIT_DEVICE_RES,
            MSG_SMS_GET_STATISTICS_EX_RES
    };
    /**
     * Static and starting at TUNER_TYPE_ERROR; CheckDevice sets it for each scanned device and
     * DeInit resets it, and checkInit refuses work while it holds the error value.
     */
    private static int m_TunerType = -1;
    public static final int TUNER_TYPE_DVBT = 0;
    public static final int TUNER_TYPE_ISDBT = 1;
    /**
     * Shares the value 1 with TUNER_TYPE_ISDBT; Tune sends the 1-segment bandwidth code only when
     * the tuner type equals this value.
     */
    public static final int TUNER_TYPE_ONESEG = TUNER_TYPE_ISDBT;
    public static final int TUNER_TYPE_DVBT2 = 2;
    public static final int TUNER_TYPE_FULLSEG = 3;
    public static final int TUNER_TYPE_ERROR = -1;
    /**
     * Created eagerly, so the first use of the class runs the constructor, which loads the native
     * library and allocates the whole buffer pool.
     */
    private static Bridge m_Instance = new Bridge();
    /**
     * Held for the whole of sendCtrlMsg and sendSyncCtrlMsg, so only one command is on the wire at
     * a time and a second sender blocks until the first reply or its timeout.
     */
    private Object cmdSync = new Object();
    private Context mContext = null;
    private UsbDeviceConnection mConnection = null;
    private UsbDevice mDevice = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mEP_IN = null;
    private UsbEndpoint mEP_OUT = null;
    /**
     * True from the point Init opens the device until it finishes; while true, CheckDevice returns
     * at once without scanning.
     */
    private boolean mInitializing = false;
    private boolean mIsValidDevice = false;
    private boolean m_Attached = false;

    /**
     * Handles two broadcasts: the USB permission result, which ends Init's polling loop, and the
     * app's enter-background action, which retunes to frequency 0.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Registered in Init only when permission is not already held.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, not the Bridge instance.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        mIsValidDevice = true;
                    }
                    // Set whether permission was granted or denied, so Init's loop ends in both
                    // cases and then checks mIsValidDevice.
                    bCheckPermission = true;
                }
            }

            // Registered at the end of a successful Init and unregistered in DeInit.
            if (BROADACTION_ENTERBACKGROUND.equals(action)) {
                Log.i(TAG, "enter background --- tune 0");
                Tune(0, 0, 0);
            }

        }
    };
    /**
     * Volatile because Init polls it on its own thread while the receiver writes it on the thread
     * that delivers broadcasts.
     */
    private volatile boolean bCheckPermission = false;

    /**
     * Monitor shared by Tune and onResponseMsg; mLockState is written on TSDumpThread and read by
     * Tune and CheckLock.
     */
    private Object mTuneWait = new Object();
    private boolean mLockState = false;
    private BufferWriter fileDumper = null;

    //Message List
    private List<ByteBuffer> m_EmptyList = Collections.synchronizedList(new LinkedList<ByteBuffer>());
    /**
     * Both lists are synchronized because TSDumpThread adds and removes buffers while ReadData
     * runs on the caller's thread.
     */
    private List<ByteBuffer> m_ReadyList = Collections.synchronizedList(new LinkedList<ByteBuffer>());
    /**
     * Buffer most recently handed out by ReadData; it goes back to the empty list on the next
     * ReadData call, so the caller must be done with it by then.
     */
    private ByteBuffer m_InUseBuffer = null;
    private TSDumpThread m_DumpThread = null;
    /**
     * Running total of data bytes handed out by ReadData.
     */
    private int nReadDataCount = 0;
    private long lReadTick = System.currentTimeMillis();
    private int m_enablePidFilter = 1;

    private String mStrOEMId = "SMS2270 Fullseg";
    private SmsPidFilterSt mPidList;
    private SmsVersionSt mVersion;
    private int mReadSize = SIZE;

    /**
     * Most significant byte first: 0x12345678 becomes 12 34 56 78.
     */
    static byte[] s32ToBytesBE(int value) {
        byte[] writeBuffer = new byte[4];
        writeBuffer[0] = (byte) ((value >> 24) & 0xFF); //From (value & 0xFF000000) >> 24
        writeBuffer[1] = (byte) ((value >> 16) & 0xFF); //From (value & 0xFF0000) >> 16
        writeBuffer[2] = (byte) ((value >> 8) & 0xFF);  //From (value & 0xFF00) >> 8
        writeBuffer[3] = (byte) (value & 0xFF);         //From (LONG)(value & 0xFF)
        return writeBuffer;
    }

    /**
     * Least significant byte first, the order used for every field sent to the device: 0x12345678
     * becomes 78 56 34 12.
     */
    static byte[] s32ToBytesLE(int value) {
        byte[] writeBuffer = new byte[4];
        //Byte order: low8 address->high8 address
        writeBuffer[3] = (byte) ((value >> 24) & 0xFF); //From (value & 0xFF000000) >> 24
        writeBuffer[2] = (byte) ((value >> 16) & 0xFF); //From (value & 0xFF0000) >> 16
        writeBuffer[1] = (byte) ((value >> 8) & 0xFF);  //From (value & 0xFF00) >> 8
        writeBuffer[0] = (byte) (value & 0xFF);         //From (LONG)(value & 0xFF)
        return writeBuffer;
    }

    /**
     * 0x1234 becomes 34 12; only the low 16 bits of the argument are kept by the caller's cast.
     */
    static byte[] s16ToBytesLE(short value) {
        byte[] writeBuffer = new byte[2];
        //Byte order: low8 address->high8 address
        writeBuffer[1] = (byte) ((value >> 8) & 0xFF);  //From (value & 0xFF00) >> 8
        writeBuffer[0] = (byte) (value & 0xFF);         //From (LONG)(value & 0xFF)
        return writeBuffer;
    }

    /**
     * Wraps a single byte in an array so it can be appended like the wider values.
     */
    static byte[] s8ToBytesLE(byte value) {
        byte[] writeBuffer = new byte[1];
        writeBuffer[0] = (byte) (value & 0xFF);         //From (LONG)(value & 0xFF)
        return writeBuffer;
    }

    /**
     * Index counts 32-bit words, not bytes; a word that would end past the array reads as 0
     * instead of throwing, for example index 5 of a 20-byte array needs 24 bytes and yields 0
     * while index 4 ends at 20 and is read.
     */
    static int getInteger(byte[] buffer, int index) {
        if (((index + 1) * 4) > buffer.length)
            return 0;

        return (bytesToS32LE(buffer, index * 4));
    }

    /**
     * Walks from the highest byte down, shifting left each time; bytes 78 56 34 12 give
     * 0x12345678, and masking with 0xFF keeps negative bytes from sign-extending.
     */
    static int bytesToS32LE(byte[] readBuf, int bufIndex) {
        int ret = 0;

        for (int i = 3; i >= 0; i--) {
            ret = ret << 8;
            ret |= (((int) readBuf[bufIndex + i]) & 0xFF);
        }

        return ret;
    }

    /**
     * Result is unsigned, 0 to 65535: bytes FF FF give 65535, not -1, so message types and lengths
     * never come out negative.
     */
    static int bytesToS16LE(byte[] readBuf, int bufIndex) {
        int ret = 0;

        for (int i = 1; i >= 0; i--) {
            ret = ret << 8;
            ret |= (((int) readBuf[bufIndex + i]) & 0xFF);
        }

        return ret;
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255.
     */
    static int bytesToS8LE(byte[] readBuf, int bufIndex) {
        int ret = 0;
        ret |= (((int) readBuf[bufIndex]) & 0xFF);

        return ret;
    }

    /**
     * Reads the first byte as the most significant; used only to log the first word of a firmware
     * payload.
     */
    static int bytesToS32BE(byte[] readBuf, int bufIndex) {
        int ret = 0;

        for (int i = 0; i < 4; i++) {
            ret = ret << 8;
            ret |= (((int) readBuf[bufIndex + i]) & 0xFF);
        }

        return ret;
    }

    /**
     * Returns a new array holding the old contents followed by nVal; lengths 1, 2 and 4 are
     * supported in little-endian mode, and big-endian mode always writes 4 bytes.
     */
    static byte[] integerAppendBytes(byte[] buffer, int nVal, int length, boolean LE) {
        byte[] valBytes = null;

        if (LE) {
            switch (length) {
                case 1:
                    valBytes = s8ToBytesLE((byte) nVal);
                    break;

                case 2:
                    valBytes = s16ToBytesLE((short) nVal);
                    break;

                case 4:
                    valBytes = s32ToBytesLE(nVal);
                    break;
            }
        } else {
            // Big endian values are always written as 4 bytes
            valBytes = s32ToBytesBE(nVal);
        }

        if (buffer != null) {
            byte[] tmpBuffer = new byte[buffer.length + valBytes.length];

            System.arraycopy(buffer, 0, tmpBuffer, 0, buffer.length);
            System.arraycopy(valBytes, 0, tmpBuffer, buffer.length, valBytes.length);
            return tmpBuffer;
        }

        return valBytes;
    }

    static byte[] s32AppendBytes(byte[] buffer, int nVal, boolean LE) {
        return integerAppendBytes(buffer, nVal, 4, LE);
    }

    /**
     * Builds header plus payload; for the version request with no payload the bytes are 9C 02 00
     * 0B 08 00 00 00, and a 4-byte payload raises the length field to 12.
     */
    static byte[] makeCtrlMsg(int nType, byte[] payload) {
        byte[] postBuffer = null;
        byte[] ctrlBuffer = null;
        int len = (payload == null ? 0 : payload.length);

        // Only the low 16 bits of the type are kept, in little-endian order.
        postBuffer = integerAppendBytes(null, nType, 2, true);
        postBuffer = integerAppendBytes(postBuffer, 0, 1, true);
        postBuffer = integerAppendBytes(postBuffer, HIF_TASK, 1, true);
        // The length field counts the header too, so SmsMsgContainer can find where the payload
        // ends.
        postBuffer = integerAppendBytes(postBuffer, MSG_HEADER_SIZE + len, 2, true);
        postBuffer = integerAppendBytes(postBuffer, 0, 2, true);

        ctrlBuffer = postBuffer;

        if (payload != null) {
            byte[] tmpBuffer = new byte[postBuffer.length + payload.length];

            System.arraycopy(postBuffer, 0, tmpBuffer, 0, postBuffer.length);
            System.arraycopy(payload, 0, tmpBuffer, postBuffer.length, payload.length);

            ctrlBuffer = tmpBuffer;
        }

        return ctrlBuffer;
    }

    static byte[] getCtrlMsgData(byte[] data) {
        if (data.length <= MSG_HEADER_SIZE)
            return null;

        byte[] dataBuffer = new byte[data.length - MSG_HEADER_SIZE];
        System.arraycopy(data, MSG_HEADER_SIZE, dataBuffer, 0, dataBuffer.length);

        return dataBuffer;
    }

    /**
     * Returns the number of bytes written, which equals the message length on success, or -1 after
     * broadcasting a bulk-transfer error when the write was short or failed.
     */
    private int sendCtrlMsg(int nType, byte[] payload) {
        synchronized (cmdSync) {
            byte[] req = makeCtrlMsg(nType, payload);
            int nRes = -1;

            printMsg(req);
            long begin_t = System.currentTimeMillis();
            // 500 ms limit for the OUT transfer; the reply, if any, arrives separately on the IN
            // endpoint through TSDumpThread.
            nRes = mConnection.bulkTransfer(mEP_OUT, req, req.length, 500);
            long end_t = System.currentTimeMillis();

            // A partial write counts as failure just like a negative return.
            if (nRes != req.length) {
                SendBroadcast_TunerError(nType, ERROR_CODE_BULKTRANSFER_ERROR);
                Log.e(TAG, "bulkTransfer return err: " + nRes + ", takes " + (end_t - begin_t) + " ms");
                nRes = -1;
            }

            return nRes;
        }
    }

    /**
     * Sends a request and blocks until TSDumpThread reports the matching reply or the timeout
     * passes; returns the byte count on success, -1 on send failure or timeout, and 0 when the
     * reply type has no wait object.
     */
    private int sendSyncCtrlMsg(int nType, byte[] payload, int timeout) {
        synchronized (cmdSync) {
            // The reply type is the request type plus one, so MSG_SMS_INIT_DEVICE_REQ 578 looks up
            // 579.
            Object wait_obj = m_ResMap.get(nType + 1);
            int nRes = 0;
            if (wait_obj != null) {
                // The wait object is locked before sending, so a reply that arrives quickly cannot
                // call notify before wait starts: notifyMsg needs the same monitor, which is
                // released only inside wait.
                synchronized (wait_obj) {
                    try {
                        nRes = sendCtrlMsg(nType, payload);
                        if (nRes > 0) {
                            long begin_t = System.currentTimeMillis();

                            // A reply handled in onResponseMsg has already updated fields such as
                            // mVersion before notify, so they can be read as soon as this returns.
                            wait_obj.wait(timeout);

                            long end_t = System.currentTimeMillis();
                            // Object.wait does not say whether it was notified or timed out, so a
                            // timeout is inferred from elapsed time reaching the limit.
                            if ((end_t - begin_t) >= timeout) {
                                SendBroadcast_TunerError(nType, ERROR_CODE_SENDCTRLMSG_TIMEOUT);
                                Log.e(TAG, "sendSyncCtrlMsg(" + nType + ") timeout!!!");
                                nRes = -1;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On interruption the value from sendCtrlMsg is returned unchanged.
            return nRes;
        }
    }

    /**
     * Logs the header fields of an outgoing message; messages shorter than the header are not
     * logged.
     */
    private void printMsg(byte[] msg) {
        if (msg.length < MSG_HEADER_SIZE) {
            return;
        }

        SmsMsgContainer smsMsg = new SmsMsgContainer(msg);

        // Download traffic is skipped because a firmware image produces one request per 228-byte
        // chunk.
        switch (smsMsg.msgType) {
            // this message too many, so not print
            case MSG_SMS_DATA_DOWNLOAD_RES:
            case MSG_SMS_DATA_DOWNLOAD_REQ:
                return;
        }

        Log.i(TAG, "***Start New SMS Message***");
        Log.i(TAG, "Msg Type: " + smsMsg.msgType);
        Log.i(TAG, "Msg SrcId: " + smsMsg.msgSrcId);
        Log.i(TAG, "Msg DstId: " + smsMsg.msgDstId);
        Log.i(TAG, "Msg Length: " + smsMsg.msgLength);
        Log.i(TAG, "Msg Flag: " + smsMsg.msgFlag);
        Log.i(TAG, "***End SMS Message***");
    }

    /**
     * Allocates 200 direct buffers of 16 KiB each, about 3.2 MB, plus one UsbRequest per buffer at
     * the same index, and builds the reply wait map.
     */
    private Bridge() {
        System.loadLibrary("CiUSBTuner");
        // Pool shared with the native library through NInitLibrary; ReadData reports data by index
        // into this array.
        m_DataBuffer = new ByteBuffer[BUFFER_COUNT];

        for (int i = 0; i < m_DataBuffer.length; i++) {
            m_DataBuffer[i] = ByteBuffer.allocateDirect(SIZE);
        }

        // Request i is later bound to buffer i through client data, so a completed request
        // identifies its buffer slot.
        m_request = new UsbRequest[BUFFER_COUNT];
        for (int i = 0; i < m_request.length; i++) {
            m_request[i] = new UsbRequest();
        }

        // One fresh monitor per listed reply type; the map is never changed after construction.
        m_ResMap = new HashMap<>();
        for (int i = 0; i < SMS_SYNC_RESPONSE_MAP.length; i++) {
            m_ResMap.put(SMS_SYNC_RESPONSE_MAP[i], new Object());
        }
    }

    public boolean isInitializing() {
        return mInitializing;
    }

    public boolean isValidDevice() {
        return mIsValidDevice;
    }

    public boolean IsAttached() {
        return m_Attached;
    }

    /**
     * Returns the eagerly created instance; there is no other way to obtain one.
     */
    public static Bridge getBridge() {
        return m_Instance;
    }

    /**
     * Both conditions are needed: attached is set only by Init after the device is opened, and the
     * tuner type is reset to the error value by DeInit.
     */
    private boolean checkInit() {
        if (!IsAttached() || m_TunerType == TUNER_TYPE_ERROR) {
            Log.e(TAG, "Device not initialized!");
            return false;
        }
        return true;
    }

    /**
     * Returns TUNER_TYPE_FULLSEG for a matching pair and TUNER_TYPE_ERROR otherwise; the loop
     * stops at the first matching vendor id, so only the product id at that index is compared.
     */
    private int CheckDeviceID(int vid, int pid) {
        int vidIndex = 0;

        for (vidIndex = 0; vidIndex < DEVICE_VID.length; vidIndex++) {
            if (vid == DEVICE_VID[vidIndex]) {
                break;
            }
        }

        if (vidIndex >= DEVICE_VID.length) {
            return TUNER_TYPE_ERROR;
        }

        Log.i(TAG, "vid: " + vid + " pid:" + pid);

        // The product id must match at the same index the vendor id matched.
        if (pid == DEVICE_PID[vidIndex]) {
            return TUNER_TYPE_FULLSEG;
        }

        return TUNER_TYPE_ERROR;
    }

    /**
     * Meant for device removal: tears down through DeInit and then clears the attached flag.
     */
    public void SetDetach() {
        Log.i(TAG, "SetDetach");

        // DeInit releases only while attached, and then clears m_Attached itself.
        DeInit();
        m_Attached = false;
    }

    /**
     * Returns 0x7FFF when called with no manager during initialization, 0 while initializing or
     * once a matching device is found, and -1 otherwise; on success mDevice holds the device and
     * mIsValidDevice is true if permission is already held.
     */
    public int CheckDevice(UsbManager mUsbManager) {
        // Checked before the plain initializing test so that a null manager during initialization
        // gets its own code.
        if (mUsbManager == null && mInitializing) {
            return 0x7FFF;
        }

        if (mInitializing) {
            Log.i(TAG, "Tuner is initializing... type: " + m_TunerType);
            return 0;
        }

        if (mUsbManager != null) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice udevice = null;

            while (deviceIterator.hasNext()) {
                udevice = deviceIterator.next();
                if (udevice == null) {
                    continue;
                }

                // Check DeviceID to decide TunerType
                m_TunerType = CheckDeviceID(udevice.getVendorId(), udevice.getProductId());

                // m_TunerType is overwritten for every device scanned, so after a scan with no
                // match it holds TUNER_TYPE_ERROR.
                if (m_TunerType != TUNER_TYPE_ERROR) {
                    mDevice = udevice;
                    // When permission is missing, mIsValidDevice stays false and Init goes on to
                    // request it.
                    if (mUsbManager.hasPermission(mDevice)) {
                        mIsValidDevice = true;
                    }
                    return 0;
                }
            }
        }

        return -1;
    }

    public int GetDeviceType() {
        return m_TunerType;
    }

    /**
     * Runs the start-up command sequence; each step must get its reply within one second or the
     * method returns false. The order is: version query, firmware download and 500 ms pause, a
     * second version query, device init with the given mode, then the two enable commands.
     */
    private boolean InitSmsTuner(int DevMd) {
        int nRes;

        // The reply is parsed by onResponseMsg on TSDumpThread, so the dump thread must already be
        // running.
        nRes = sendSyncCtrlMsg(MSG_SMS_GET_VERSION_EX_REQ, null, DEFAULT_SYNC_REQUEST_TIMEOUT);
        if (nRes <= 0) {
            Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ --- nRes: " + nRes);
            return false;
        }

        Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ (" + null + ") returns" + nRes + "mVersion.TextLabel: " + this.mVersion.TextLabel);

        // The label is decoded from 34 raw bytes and may carry trailing zero characters, which
        // contains tolerates.
        if (mVersion.TextLabel.contains("ISDBT-NL")) {
            Log.i(TAG, String.format("mVersion.TextLabel is %s, ignore download fw.", mVersion.TextLabel));
            return true;
        }

        // Download failure ends initialization; success is followed by a 500 ms pause before the
        // device is queried again.
        if (DownloadSmsFw()) {
            try {
                Thread.sleep(500, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }

        byte[] reqBuffer;

        // Asked again after the download, so mVersion reflects the device as it now runs.
        nRes = sendSyncCtrlMsg(MSG_SMS_GET_VERSION_EX_REQ, null, DEFAULT_SYNC_REQUEST_TIMEOUT);
        if (nRes <= 0) {
            Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ --- nRes: " + nRes);
            return false;
        }

        Log.i(TAG, "MSG_SMS_GET_VERSION_EX_REQ (" + null + ") returns" + nRes);

        //MSG_SMS_INIT_DEVICE_REQ
        reqBuffer = s32AppendBytes(null, DevMd, true);
        // The mode goes as one little-endian 32-bit value; Init passes SMSHOSTLIB_DEVMD_ISDBT,
        // which is 5.
        nRes = sendSyncCtrlMsg(MSG_SMS_INIT_DEVICE_REQ, reqBuffer, DEFAULT_SYNC_REQUEST_TIMEOUT);
        if (nRes <= 0) {
            Log.i(TAG, "MSG_SMS_INIT_DEVICE_REQ --- nRes: " + nRes);
            return false;
        }

        Log.i(TAG, "MSG_SMS_INIT_DEVICE_REQ (" + reqBuffer + ") returns" + nRes);

        // Each of the last two commands carries a single 32-bit value of 1.
        reqBuffer = s32AppendBytes(null, 1 /*Enable*/, true);
        nRes = sendSyncCtrlMsg(MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ, reqBuffer, DEFAULT_SYNC_REQUEST_TIMEOUT);
        if (nRes <= 0) {
            Log.i(TAG, "MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ --- nRes: " + nRes);
            return false;
        }

        Log.i(TAG, "MSG_SMS_ISDBT_ENABLE_FULL_PARAMS_SET_REQ (" + reqBuffer + ") returns" + nRes);

        reqBuffer = s32AppendBytes(null, 1 /*Enable*/, true);
        // Last step; true is returned only when every command in the sequence got its reply in
        // time.
        nRes = sendSyncCtrlMsg(MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ, reqBuffer, DEFAULT_SYNC_REQUEST_TIMEOUT);
        if (nRes <= 0) {
            Log.i(TAG, "MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ --- nRes: " + nRes);
            return false;
        }

        Log.i(TAG, "MSG_SMS_RECEIVE_1SEG_THROUGH_FULLSEG_REQ (" + reqBuffer + ") returns" + nRes);
        return true;
    }


    /**
     * Returns 0 when the package has no raw resource with that name, which DownloadSmsFw treats as
     * failure.
     */
    private int getRawID(Context context, String resourceName) {
        return context.getResources().getIdentifier(
                resourceName,
                "raw",
                context.getPackageName()
        );
    }

    /**
     * Fields parsed from the version reply: 2-byte chip model, four single bytes, two 4-byte
     * versions, a 34-byte text label, a 4-byte version and a 32-bit package version, 56 bytes in
     * all.
     */
    public class SmsVersionSt {
        int ChipModel;
        int Step;
        int MetalFix;
        int FirmwareId;
        int SupportedProtocols;
        SmsVersionIntSt FwVer;
        SmsVersionIntSt RomVer;
        String TextLabel;
        SmsVersionIntSt RFVer;
        int PkgVer;
        int Reserved[] = new int[9];

        /**
         * Payloads under 92 bytes leave every field at its default, so TextLabel stays null; the
         * 36 bytes after the first 56 are not parsed.
         */
        SmsVersionSt(byte[] content) {
            int i = 0;

            if (content.length < 92) {
                return;
            }

            // Parse Bytes
            ChipModel = bytesToS16LE(content, i);
            i += 2;

            Step = bytesToS8LE(content, i);
            i += 1;
            MetalFix = bytesToS8LE(content, i);
            i += 1;
            FirmwareId = bytesToS8LE(content, i);
            i += 1;
            SupportedProtocols = bytesToS8LE(content, i);
            i += 1;

            FwVer = new SmsVersionIntSt(content, i);
            i += 4;
            RomVer = new SmsVersionIntSt(content, i);
            i += 4;

            // The label occupies bytes 14 to 47 of the payload.
            byte[] buf = new byte[34];
            System.arraycopy(content, i, buf, 0, 34);
            // Decoded with the platform default charset; any zero padding becomes zero characters
            // in the string.
            TextLabel = new String(buf);
            i += 34;

            RFVer = new SmsVersionIntSt(content, i);
            i += 4;
            PkgVer = bytesToS32LE(content, i);
            i += 4;
        }
    }

    /**
     * Four consecutive unsigned bytes read as major, minor, patch and field patch.
     */
    public class SmsVersionIntSt {
        int Major;
        int Minor;
        int Patch;
        int FieldPatch;

        SmsVersionIntSt(byte[] content, int i) {
            Major = bytesToS8LE(content, i);
            i += 1;
            Minor = bytesToS8LE(content, i);
            i += 1;
            Patch = bytesToS8LE(content, i);
            i += 1;
            FieldPatch = bytesToS8LE(content, i);
            i += 1;
        }

        public String toVerString() {
            return "" + Major + "." + Minor + "." + Patch + "." + FieldPatch;
        }
    }

    /**
     * Firmware image layout: 32-bit checksum, 32-bit length, 32-bit start address, then the
     * payload, all little-endian.
     */
    public class SmsFirmwareSt {
        int CheckSum;
        int Length;
        int StartAddress;
        byte[] Payload;

        /**
         * An image under 8 bytes leaves checksum, length and start address at 0 and Payload null.
         */
        SmsFirmwareSt(byte[] content) {
            int i = 0;
            CheckSum = 0;
            Length = 0;
            StartAddress = 0;

            if (content.length < 8) {
                return;
            }

            // Parse Bytes
            CheckSum = bytesToS32LE(content, i);
            Log.i(TAG, "SmsFirmwareSt CheckSum: " + Integer.toHexString(CheckSum));
            i += 4;
            Length = bytesToS32LE(content, i);
            Log.i(TAG, "SmsFirmwareSt Length: " + Length);
            i += 4;

            // The address and payload are parsed only when the length field is less than the file
            // size; otherwise Payload stays null.
            if (Length < content.length) {
                StartAddress = bytesToS32LE(content, i);
                Log.i(TAG, "SmsFirmwareSt StartAddress: " + Integer.toHexString(StartAddress));
                i += 4;

                // Payload is every byte after the 12-byte prefix; the length field does not bound
                // it.
                Payload = new byte[content.length - (i)];
                System.arraycopy(content, i, Payload, 0, Payload.length);
                // Logs the first four payload bytes as one big-endian word.
                Log.i(TAG, "SmsFirmwareSt Payload: " + Integer.toHexString(bytesToS32BE(Payload, 0)));
            }
        }

        public byte[] getPayload() {
            return Payload;
        }

        /**
         * Sends the payload in chunks of up to 228 bytes, each prefixed by its 32-bit load
         * address, then sends the trigger request; every request must get its reply or false is
         * returned.
         */
        public boolean downloadToDevice() {
            int MAX_FW_SEG_SIZE = 228;
            int RcvBuffSize = 6;
            int ChunkSize = 1024;

            if (Payload.length == 0)
                return false;

            int i = 0;
            byte[] reqBuffer = new byte[MAX_FW_SEG_SIZE + 4];

            // Steps by the data size of the current buffer: a 500-byte payload goes as 228 bytes
            // at offset 0, 228 at 228, then a 48-byte buffer holding the last 44 bytes at 456.
            for (i = 0; i < Payload.length; i += (reqBuffer.length - 4)) {
                byte[] subReqBuffer;

                // Add 4 bytes for start address
                subReqBuffer = s32AppendBytes(null, (StartAddress + i), true);

                // The buffer shrinks only for a short final chunk; a remainder of exactly 228
                // bytes reuses the full buffer.
                if ((Payload.length - i) < MAX_FW_SEG_SIZE) {
                    reqBuffer = new byte[(Payload.length + 4) - i];
                }

                System.arraycopy(subReqBuffer, 0, reqBuffer, 0, 4);
                System.arraycopy(Payload, i, reqBuffer, 4, reqBuffer.length - 4);

                // Each chunk waits for its own download reply, so chunks reach the device strictly
                // in order.
                int nRes = sendSyncCtrlMsg(MSG_SMS_DATA_DOWNLOAD_REQ, reqBuffer, DEFAULT_SYNC_REQUEST_TIMEOUT);
                if ((nRes <= 0)) {
                    return false;
                }
            }

            // Trigger payload of five little-endian words: start address, 6, 1024, 0 and 4.
            reqBuffer = s32AppendBytes(null, StartAddress, true);
            reqBuffer = s32AppendBytes(reqBuffer, RcvBuffSize, true);
            reqBuffer = s32AppendBytes(reqBuffer, ChunkSize, true);
            reqBuffer = s32AppendBytes(reqBuffer, 0, true);
            reqBuffer = s32AppendBytes(reqBuffer, 4, true);
            int nRes = sendSyncCtrlMsg(MSG_SMS_SWDOWNLOAD_TRIGGER_REQ, reqBuffer, DEFAULT_SYNC_REQUEST_TIMEOUT);
            if ((nRes <= 0)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Reply layout: 32-bit count followed by that many 32-bit PIDs.
     */
    public class SmsPidFilterSt {
        int Number = 0;
        int[] pidList = null;
        final static int HEADER_SIZE = 4;

        /**
         * Under 4 bytes the list stays null with a count of 0.
         */
        SmsPidFilterSt(byte[] content) {
            int i = 0;

            if (content.length < HEADER_SIZE) {
                return;
            }

            // Parse Bytes
            Number = bytesToS32LE(content, i);
            i += 4;

            // The count must exactly match the remaining bytes; 12 bytes with a count of 2 give
            // PIDs at offsets 4 and 8, while a count of 3 leaves the list empty.
            if (Number * 4 != (content.length - HEADER_SIZE)) {
                // Prevent for crash if the length is not correct
                Number = 0;
                pidList = null;
                return;
            }

            pidList = new int[Number];

            // i walks bytes from offset 4 and j walks list slots, one word per slot.
            for (int j = 0; i < content.length; i += 4, j++) {
                pidList[j] = bytesToS32LE(content, i);
            }
        }

        public int[] getPidList() {
            return pidList;
        }

    }

    private boolean DownloadSmsFw() {
        //Get Fullseg FW File
        int nID = getRawID(mContext, "sms2230_isdbt");
        // Reads the raw resource sms2230_isdbt through mContext, so Init must set the context
        // before InitSmsTuner calls this.
        SmsFirmwareSt firmware = null;

        if (nID == 0) {
            return false;
        }

        InputStream fwFile = mContext.getResources().openRawResource(nID);
        int fwSize = 0;
        byte[] fwBuffer = null;

        Log.i(TAG, "Open FW file: " + fwFile.toString());

        try {

            // The buffer is sized from available() and filled by a single read call.
            fwSize = fwFile.available();
            Log.i(TAG, "To Read FW file: " + fwSize + " Bs");

            fwBuffer = new byte[fwSize];
            int fwRead;
            fwRead = fwFile.read(fwBuffer);

            Log.i(TAG, "Read FW file: " + fwRead + " Bs");

            fwFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When reading throws, whatever the buffer holds is still parsed and sent.
        if (fwBuffer != null) {
            firmware = new SmsFirmwareSt(fwBuffer);
            return firmware.downloadToDevice();
        }
        return false;

    }

    private void SmsRemoveAllPIDFilter() {
        int[] pidList = SmsGetPIDList();

        for (int i = 0; i < pidList.length; i++) {
            SmsRemovePIDFilter(pidList[i]);
        }
    }

    /**
     * Finds the device, waits for permission, opens it, claims the endpoints, starts TSDumpThread,
     * runs the start-up sequence and starts SignalThread; returns true only when all of this
     * succeeds.
     */
    public boolean Init(UsbManager mUsbManager, Context context, int nInDataSize, int tunerType) {
        Log.i(TAG, "Android OS Ver: " + android.os.Build.VERSION.SDK_INT);
        Log.i(TAG, "Start Init Tuner");
        int ret = CheckDevice(mUsbManager);

        if (ret != 0) {
            return false;
        }

        if (mDevice == null) {
            Log.i(TAG, "Can not find device");
            return false;
        }

        // Blocks this thread in 100 ms steps until the receiver sets bCheckPermission. The
        // receiver is registered without a Handler, so it runs on the main thread, and calling
        // Init from the main thread would keep this loop waiting forever.
        if (!mIsValidDevice) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, filter);
            mUsbManager.requestPermission(mDevice, permissionIntent);
            bCheckPermission = false;
            //wait for permission
            while (!bCheckPermission) {
                // Polling rather than waiting on a monitor; the flag is volatile so the receiver's
                // write is seen.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!mIsValidDevice) {
            Log.i(TAG, "no permission");
            return false;
        }

        // Makes CheckDevice return at once from here until initialization ends.
        mInitializing = true;

        // Returns null when the device cannot be opened; the flag is cleared before returning.
        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null) {
            Log.i(TAG, "Init Tuner failed!");
            mInitializing = false;
            return false;
        }
        // Find the bulk endpoints and claim their interfaces
        for (int j = 0; j < mDevice.getInterfaceCount(); j++) {
            mInterface = mDevice.getInterface(j);

            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                Log.i(TAG, "Interface[" + j + "] EP[" + i + "]: " + mInterface.getEndpoint(i).getAddress() + "(" + mInterface.getEndpoint(i).getDirection() + ")");
                // Endpoint addresses are fixed: 0x81 is IN endpoint 1 and 0x02 is OUT endpoint 2,
                // with bit 7 marking the IN direction as in the USB standard.
                if (mInterface.getEndpoint(i).getAddress() == EP_IN) {
                    mEP_IN = mInterface.getEndpoint(i);
                    // Claims with force set to true, so the system detaches any kernel driver
                    // bound to the interface.
                    mConnection.claimInterface(mInterface, true);
                    Log.i(TAG, "EP_IN BufferSize " + mEP_IN.getMaxPacketSize());
                }
                if (mInterface.getEndpoint(i).getAddress() == EP_OUT) {
                    mEP_OUT = mInterface.getEndpoint(i);
                    mConnection.claimInterface(mInterface, true);
                    Log.i(TAG, "EP_OUT BufferSize " + mEP_OUT.getMaxPacketSize());
                }
            }
        }
        if (mEP_IN == null || mEP_OUT == null) {
            return false;
        }


        // The native side receives this instance and the same buffer pool that ReadData indexes.
        NInitLibrary(this, m_DataBuffer);

        // Binds every request to the IN endpoint and tags it with its buffer, which is how
        // TSDumpThread maps a completed request back to a slot.
        for (int i = 0; i < m_request.length; i++) {
            m_request[i].initialize(mConnection, mEP_IN);
            m_request[i].setClientData(m_DataBuffer[i]);
        }

        // Must come before InitSmsTuner, which loads firmware through the context and broadcasts
        // errors through it.
        mContext = context;
        // Set before ClearPIDFilter and InitSmsTuner because both paths go through checkInit.
        m_Attached = true;
        ClearPIDFilter();

        // Started before InitSmsTuner because every reply the start-up sequence waits for is read
        // by this thread.
        m_DumpThread = new TSDumpThread();

        m_DumpThread.start();

        // SMSHOSTLIB_DEVMD_ISDBT is the device mode sent in MSG_SMS_INIT_DEVICE_REQ.
        if (!InitSmsTuner(SMSHOSTLIB_DEVMD_ISDBT)) {
            // DeInit stops the dump thread, closes the connection, releases the native library and
            // clears the attached flag.
            DeInit();
            mInitializing = false;
            return false;
        }

        // Starts paused; statistics are polled only after StartTSData calls startSignal.
        mSignalProc = new SignalThread();
        mSignalProc.start();

        mInitializing = false;
        // Adds the enter-background action for the lifetime of the connection; DeInit unregisters
        // the receiver.
        context.registerReceiver(mUsbReceiver, new IntentFilter(BROADACTION_ENTERBACKGROUND));
        Log.i(TAG, "Init Tuner OK!");
        return true;
    }

    public void PowerOn() {
    }

    public void PowerOff() {
    }

    /**
     * Tunes to 0, stops the dump and signal threads, and if the device was attached also cancels
     * and closes every request, closes the connection, shuts down the native library and clears
     * the flags; returns false when nothing was attached.
     */
    public boolean DeInit() {
        Log.i(TAG, "DeInit");
        // When attached this waits up to 3 s for a tune indication; when not attached it returns
        // at once.
        Tune(0, 0, 0);
        Log.i(TAG, "after call Tune(0,0,0)");
        if (mSignalProc != null) {
            mSignalProc.startSignal();
        }
        if (m_DumpThread != null) {
            m_DumpThread.ExitDump();
            m_DumpThread = null;
            Log.i(TAG, "after call m_DumpThread.ExitDump()");
        }

        if (mSignalProc != null) {
            mSignalProc.exitSignal();
            mSignalProc = null;
            Log.i(TAG, "after call mSignalProc.exitSignal()");
        }

        // Threads are stopped even when this check fails, so a partly failed Init still gets them
        // shut down.
        if (!checkInit()) {
            return false;
        }

        // Requests are cancelled and closed before the connection they were initialized with is
        // closed.
        for (int i = 0; i < m_request.length; i++) {
            m_request[i].cancel();
            m_request[i].setClientData(null);
            m_request[i].close();
        }

        if (mConnection != null) {
            mConnection.close();
        }
        Log.i(TAG, "after call mConnection.close()");
        mEP_IN = null;
        mEP_OUT = null;
        mInterface = null;
        mConnection = null;


        // Called after the connection is closed and the buffers are detached from their requests.
        NDeInitLibrary();

        // Init registers the receiver again; a failed Init may not have registered it.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which the empty catch absorbs.
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
        }

        // After this, checkInit fails until Init runs again.
        mIsValidDevice = false;
        m_Attached = false;
        m_TunerType = TUNER_TYPE_ERROR;

        return true;
    }

    /**
     * Sends a tune request and waits up to 3 s for a lock or no-signal indication; returns true
     * only if the device reported a lock in that time.
     */
    public boolean Tune(int frequency, int bandwidth, int flags) {
        if (!checkInit()) {
            return false;
        }

        // Cleared first, so a lock from an earlier tune cannot make this one report success.
        mLockState = false;
        int nRes;
        byte[] msgbuf = null;
        Log.i(TAG, "Tune: " + frequency + "@" + bandwidth);


        // The argument is multiplied by 1000 for the Hz field: 473143 becomes 473143000. Values
        // above 2147483 overflow a signed int.
        msgbuf = s32AppendBytes(null, frequency * 1000, true); //UINT32 frequency_in_Hz
        // The 1-segment code is sent only for TUNER_TYPE_ONESEG; every other type gets the
        // 13-segment code, 8.
        if (m_TunerType == TUNER_TYPE_ONESEG) {
            msgbuf = s32AppendBytes(msgbuf, BW_ISDBT_1SEG, true);
        } else {
            //UINT32 bandwidth
            msgbuf = s32AppendBytes(msgbuf, BW_ISDBT_13SEG, true);
        }

        // Last two fields: the fixed crystal frequency and a zero word.
        msgbuf = s32AppendBytes(msgbuf, CYSTAL_FREQ, true);
        msgbuf = s32AppendBytes(msgbuf, 0, true);
        // Holding mTuneWait across the send keeps onResponseMsg from delivering the indication
        // before wait starts.
        synchronized (mTuneWait) {
            try {
                nRes = sendCtrlMsg(MSG_SMS_ISDBT_TUNE_REQ, msgbuf);
                Log.i(TAG, "MSG_SMS_ISDBT_TUNE_REQ (" + msgbuf + ") returns" + nRes);

                // Both indications notify this monitor; a timeout leaves mLockState false.
                mTuneWait.wait(TUNE_WAIT_MILISECONDS);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reports the state set by the last indication, which is false after a timeout.
        if (mLockState)
            return true;
        else
            return false;
    }

    /**
     * Last lock state reported by the device; StartTSData refuses to start without it.
     */
    public boolean CheckLock() {
        return mLockState;
    }

    /**
     * Called by TSDumpThread before it queues requests: all 200 buffers go on the empty list and
     * nothing is ready or in use.
     */
    private void ResetBufferState() {
        m_EmptyList.clear();
        m_ReadyList.clear();
        m_InUseBuffer = null;

        for (int i = 0; i < m_DataBuffer.length; i++) {
            m_EmptyList.add(m_DataBuffer[i]);
        }
    }

    /**
     * Returns a parsed reply, or null when the buffer carries stream data.
     */
    private SmsMsgContainer IsResponse(byte[] data) {
        SmsMsgContainer msg = null;
        int nVal = 0;
        // On Lollipop and later the message starts 4 bytes into the buffer, so the type is read at
        // offset 4; earlier versions read it at offset 0.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            nVal = Bridge.bytesToS16LE(data, 4);
        } else {
            nVal = Bridge.bytesToS16LE(data, 0);
        }

        // The quick-data header type marks stream data.
        if (nVal == SMS_DATA_QUICK_HEADER) {
            return msg;
        }

        // A zero type is also treated as data.
        if (nVal == 0) {
            return msg;
        }

        // Skips the same 4 leading bytes so SmsMsgContainer sees the header at offset 0.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            byte[] refData = new byte[data.length - 4];
            System.arraycopy(data, 4, refData, 0, refData.length);
            msg = new SmsMsgContainer(refData);
        } else {
            msg = new SmsMsgContainer(data);
        }
        return msg;
    }

    /**
     * Wakes one thread waiting on the monitor for this reply type; returns false for types with no
     * wait object.
     */
    private boolean notifyMsg(int type) {
        Object wait_obj = m_ResMap.get(type);

        if (wait_obj != null) {
            synchronized (wait_obj) {
                wait_obj.notify();
            }
            return true;
        }

        return false;
    }

    /**
     * Runs on TSDumpThread for every reply. Type-specific parsing happens before notifyMsg, so a
     * sender woken in sendSyncCtrlMsg sees fields such as mVersion and mPidList already updated.
     */
    private void onResponseMsg(SmsMsgContainer msg) {
        switch (msg.msgType) {
            case MSG_SMS_INIT_DEVICE_RES:
                break;

            // Replaces mPidList with the list the device reported.
            case MSG_SMS_GET_PID_FILTER_LIST_RES:
                mPidList = new SmsPidFilterSt(msg.msgData);
                Log.i(TAG, "MSG_SMS_GET_PID_FILTER_LIST_RES -- Pid Number: " + mPidList.Number);
                for (int i = 0; i < mPidList.Number; i++) {
                    Log.i(TAG, "PID[" + i + "]: " + mPidList.getPidList()[i]);
                }

                break;

            case MSG_SMS_ADD_PID_FILTER_RES:
                break;

            // Parsed here so InitSmsTuner can read the label once its wait ends.
            case MSG_SMS_GET_VERSION_EX_RES:
                mVersion = new SmsVersionSt(msg.msgData);
                Log.i(TAG, "MSG_SMS_GET_VERSION_EX_RES: " + mVersion.TextLabel);
                Log.i(TAG, "ChipModel: " + mVersion.ChipModel);
                Log.i(TAG, "FwVer: " + mVersion.FwVer.toVerString());
                Log.i(TAG, "RomVer: " + mVersion.RomVer.toVerString());
                Log.i(TAG, "RFVer: " + mVersion.RFVer.toVerString());
                break;

            case MSG_SMS_REMOVE_PID_FILTER_RES:
                break;

            case MSG_SMS_DATA_VALIDITY_RES:
                break;

            case MSG_SMS_DATA_DOWNLOAD_RES:
                break;

            // Only copies the payload; SignalThread parses it after its own request returns.
            case MSG_SMS_GET_STATISTICS_EX_RES:
                if (mSignalProc != null)
                    if (mSignalProc.signal != null) {
                        mSignalProc.saveSignalBuf(msg.msgData);
                    }
                break;

            // Lock indication: sets the state and wakes the Tune caller.
            case MSG_SMS_SIGNAL_DETECTED_IND:
                synchronized (mTuneWait) {
                    mLockState = true;
                    mTuneWait.notify();
                }
                break;

            // No-signal indication: clears the state and wakes Tune so it returns false without
            // waiting the full 3 s.
            case MSG_SMS_NO_SIGNAL_IND:
                synchronized (mTuneWait) {
                    mLockState = false;
                    mTuneWait.notify();
                }
                break;
        }

        // Called for every type, including the indications above, which have no wait object.
        notifyMsg(msg.msgType);
    }

    /**
     * Requires a completed Init and a locked tune; lets TSDumpThread keep data buffers for
     * ReadData and resumes statistics polling.
     */
    public boolean StartTSData() {
        Log.i(TAG, "StartTSData");
        if (!checkInit()) {
            return false;
        }

        // Without a reported lock no data is kept, and false is returned.
        if (!CheckLock()) {
            Log.i(TAG, "Not locked");
            return false;
        }

        // Clears the drop flag; until then TSDumpThread requeues every data buffer at once.
        if (m_DumpThread != null) {
            m_DumpThread.StartDump();
        }
        // Unpauses SignalThread; its next request goes out when its current 5 s wait ends.
        if (mSignalProc != null) {
            mSignalProc.startSignal();
        }

        return true;
    }


    /**
     * Tells TSDumpThread to drop data even when the device is not initialized, then clears the PID
     * filter and pauses statistics polling.
     */
    public boolean StopTSData() {
        Log.i(TAG, "StopTSData");
        // Replies are still processed while data is dropped, so commands keep working.
        if (m_DumpThread != null) {
            m_DumpThread.StopDump();
        }

        if (!checkInit()) {
            return false;
        }

        // Goes through SetPIDFilter with a single -1 entry.
        ClearPIDFilter();

        if (mSignalProc != null) {
            mSignalProc.stopSignal();
        }
        return true;
    }

    /**
     * Reads the 16-bit header length of a buffer's message, at offset 8 on Lollipop and later and
     * at offset 4 before; any value above 16384 gives 0.
     */
    private int getDataLength(ByteBuffer data) {
        byte[] buffer = data.array();
        int len = 0;
        // Same 4-byte shift as in IsResponse, plus the 4-byte offset of the length field inside
        // the header.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            len = bytesToS16LE(buffer, 8);
        } else {
            len = bytesToS16LE(buffer, 4);
        }

        // The field can reach 65535, more than a buffer holds, so larger values are reported as an
        // empty buffer.
        if (len > SIZE)
            return 0;

        return len;
    }

    /**
     * Returns the next ready buffer as (length << 8) | index, or -1 when nothing is ready. Buffer
     * 7 with 12032 bytes gives 3080199; the caller takes index = value & 0xFF and length = value
     * >> 8.
     */
    public int ReadData() {
        // The buffer from the previous call goes back to the empty list first, so TSDumpThread can
        // queue it again.
        if (m_InUseBuffer != null) {

            for (int i = 0; i < m_DataBuffer.length; i++) {
                if (m_InUseBuffer == m_DataBuffer[i]) {
                    m_EmptyList.add(m_InUseBuffer);
                    m_InUseBuffer = null;
                }
            }

            // A buffer that is not part of the pool is dropped and -1 returned.
            if (m_InUseBuffer != null) {
                m_InUseBuffer = null;
                return -1;
            }
        }

        // An empty ready list gives -1 without changing m_InUseBuffer.
        if (m_ReadyList.size() == 0)
            return -1;
        // Oldest first, so data is handed out in completion order.
        m_InUseBuffer = m_ReadyList.remove(0);
        for (int i = 0; i < m_DataBuffer.length; i++) {
            if (m_InUseBuffer == m_DataBuffer[i]) {
                int len = getDataLength(m_InUseBuffer);

                // Every pool index is below 200, so it fits in the low byte of the packed result.
                nReadDataCount += len;

                // Length in the upper bits, buffer index in the low byte
                return ((len << 8) | i);
            }

        }

        return -1;
    }


    /**
     * Same 16 KiB limit as each pooled buffer.
     */
    public int GetMaxBufferSize() {
        return SIZE;
    }


    public long GetT2PlpNumbers(int[] plpsNumber) {
        return 0;
    }

    /**
     * Last parsed statistics; SignalThread writes it and the Get* methods read it, all under its
     * monitor.
     */
    class SignalQuality {
        int quality = 0;
        int snr = 0;
        int ber = 0;
        int strength = 0;

        SignalQuality(byte[] content) {
            updateSignal(content);
        }

        void resetSignal() {
            quality = 0;
            snr = 0;
            ber = 0;
            strength = 0;
        }

        /**
         * Reads 32-bit words by index from a statistics reply and keeps SNR, the largest per-layer
         * error count, quality and a strength bucket; null, a mode other than 5, a size word
         * larger than the buffer, or either lock word at 0 reset every value to 0.
         */
        void updateSignal(byte[] content) {
            if (content == null) {
                resetSignal();
                return;
            }

            int Mode;
            int IsRfLocked;
            int IsDemodLocked;
            int TotalBer;

            Log.i(TAG, "updateSignal: " + content.length);
            getInteger(content, 0);
            // Word 1 holds the mode; word 0 is read and discarded.
            Mode = getInteger(content, 1);

            // Only mode 5, the one Init sends, is parsed.
            if (Mode != SMSHOSTLIB_DEVMD_ISDBT) //only ISDB-T statistics are parsed
            {
                resetSignal();
                return;
            }

            // Word 2 is the statistics size in bytes and must fit within the buffer.
            int nSizeOfStatistic = getInteger(content, 2);
            if (nSizeOfStatistic > content.length) {
                resetSignal();
                return;
            }

            // Words 3 and 4 are the RF and demodulator lock flags; both must be non-zero.
            IsRfLocked = getInteger(content, 3);
            IsDemodLocked = getInteger(content, 4);
            getInteger(content, 5);

            Log.i(TAG, "IsRfLocked: " + IsRfLocked + " IsDemodLocked: " + IsDemodLocked);
            if (IsRfLocked == 0 || IsDemodLocked == 0) {
                resetSignal();
                return;
            }

            // Words 6, 7, 8 and 10 hold SNR, RSSI, in-band power and frequency.
            int SNR = getInteger(content, 6);
            int RSSI = getInteger(content, 7);
            int InBandPwr = getInteger(content, 8);
            getInteger(content, 9);
            int Frequency = getInteger(content, 10);

            getInteger(content, 11);
            getInteger(content, 12);
            getInteger(content, 13);
            getInteger(content, 14);
            getInteger(content, 15);
            getInteger(content, 16);
            getInteger(content, 17);
            getInteger(content, 18);
            getInteger(content, 19);


            // Layer i occupies words 20 + 12i to 31 + 12i, so layer 2 runs from 44 to 55 with its
            // count at 46; the largest count over the three layers becomes ber.
            TotalBer = 0;
            for (int i = 0; i < 3; i++) //Per layer: 12 values, the third one is the error count
            {
                getInteger(content, 20 + i * 12);
                getInteger(content, 21 + i * 12);
                int Cber = getInteger(content, 22 + i * 12);
                getInteger(content, 23 + i * 12);
                getInteger(content, 24 + i * 12);
                getInteger(content, 25 + i * 12);
                getInteger(content, 26 + i * 12);
                getInteger(content, 27 + i * 12);
                getInteger(content, 28 + i * 12);
                getInteger(content, 29 + i * 12);
                getInteger(content, 30 + i * 12);
                getInteger(content, 31 + i * 12);
                TotalBer = Math.max(Cber, TotalBer);
            }

            getInteger(content, 56);
            getInteger(content, 57);
            // Word 58 holds quality; the words around it are read and discarded.
            int Quality = getInteger(content, 58);
            getInteger(content, 59);
            getInteger(content, 60);
            getInteger(content, 61);
            getInteger(content, 62);
            getInteger(content, 63);

            byte[] PostViterbiBits = new byte[8];
            System.arraycopy(content, 64 * 4, PostViterbiBits, 0, PostViterbiBits.length);

            getInteger(content, 66);
            getInteger(content, 67);
            byte[] PreViterbiBER = new byte[4];
            System.arraycopy(content, 68 * 4, PreViterbiBER, 0, PreViterbiBER.length);

            // Only these three values and strength are kept; the rest is logged or dropped.
            quality = Quality;
            this.snr = SNR;
            this.ber = TotalBer;

            // Maps in-band power to a bucket with exclusive limits: -50 gives 60, -35 gives 80,
            // -30 gives 100, and -89 or lower gives 0.
            if (InBandPwr > -35) {
                this.strength = 100;
            } else if (InBandPwr > -47) {
                this.strength = 80;
            } else if (InBandPwr > -59) {
                this.strength = 60;
            } else if (InBandPwr > -71) {
                this.strength = 40;
            } else if (InBandPwr > -89) {
                this.strength = 20;
            } else {
                this.strength = 0;
            }
            Log.i(TAG, "Frequency: " + Frequency);
            Log.i(TAG, "SNR: " + this.snr);
            Log.i(TAG, "BER: " + this.ber);
            Log.i(TAG, "RSSI: " + RSSI);
            Log.i(TAG, "STR: " + this.strength);
            Log.i(TAG, "power: " + InBandPwr);
            Log.i(TAG, "quality: " + this.quality);
        }
    }

    /**
     * Buffers data in memory and writes it to the file once; a full cache is written as soon as it
     * fills, and a partly filled one only when the object is finalized.
     */
    public class BufferWriter {
        private File fileDump = null;
        private FileOutputStream fileWriter = null;
        /**
         * 10 MiB unless the constructor gets a non-zero size.
         */
        private int cacheSize = 10 * 1024 * 1024;
        private byte[] cache = null; //10M Buffer
        private int writePos = 0;

        /**
         * The file is opened only when the cache is written, not here.
         */
        BufferWriter(String fileName, int bufferSize) {
            fileDump = new File(fileName);
            Log.i(TAG, "Create file: " + fileName);
            if (bufferSize != 0)
                cacheSize = bufferSize;

            cache = new byte[cacheSize];
            Log.i(TAG, "Create cache: " + cacheSize);
        }

        /**
         * Writes a partial cache only if the file was never opened, since a full cache was already
         * written by writeData.
         */
        @Override
        protected void finalize() {
            //Build valid buffer
            if (fileWriter == null && writePos != 0) {
                byte[] tmpBuffer = new byte[writePos];
                System.arraycopy(cache, 0, tmpBuffer, 0, writePos);
                try {
                    fileWriter = new FileOutputStream(fileDump);
                    try {
                        fileWriter.write(tmpBuffer);
                        fileWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Copies as much as fits and returns the count, or -1 when the cache is full. With a
         * 100-byte cache at 90, a 20-byte write copies 10 and triggers the file write.
         */
        int writeData(byte[] Data, int length) {
            // Extra bytes beyond the remaining room are discarded, not kept for later.
            if (writePos + length > cacheSize) {
                length = cacheSize - writePos;
            }
            // Once full, every later call returns -1, so the file holds at most one cache of data.
            if (length == 0)
                return -1;

            System.arraycopy(Data, 0, cache, writePos, length);
            Log.i(TAG, "Save Data: " + length);

            writePos += length;
            // The file is opened, written and flushed at the moment the cache fills; the stream is
            // left open.
            if (writePos == cacheSize) {
                try {
                    fileWriter = new FileOutputStream(fileDump);
                    try {
                        Log.i(TAG, "Begin write file");
                        fileWriter.write(cache);
                        fileWriter.flush();
                        Log.i(TAG, "End write file");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return length;
        }

        /**
         * Writes the message payload without its 8-byte header.
         */
        int writeMsg(byte[] msg) {
            SmsMsgContainer msgData = new SmsMsgContainer(msg);
            return writeData(msgData.msgData, msgData.msgData.length);
        }
    }

    /**
     * Adds every requested PID the device does not already list, then removes every listed PID
     * that was not requested; returns the result of the last add or remove call, or false when no
     * call was made.
     */
    public boolean SetPIDFilter(int[] pids) {
        if (!checkInit()) {
            return false;
        }

        int[] curPIDs = SmsGetPIDList();
        boolean nRes = false;

        // First pass: adds.
        for (int i = 0; i < pids.length; i++) {
            boolean add = true;

            // A negative PID skips the duplicate check and is always sent to the add path.
            if (pids[i] >= 0 && curPIDs != null) {
                for (int j = 0; j < curPIDs.length; j++) {
                    if (pids[i] == curPIDs[j]) {
                        add = false;
                        break;
                    }
                }
            }

            if (!add) {
                continue;
            }

            // Each add overwrites nRes, so only the last result survives.
            nRes = SmsAddPIDFilter(pids[i]);
        }

        // The list is read again so the second pass sees the PIDs just added.
        curPIDs = SmsGetPIDList();

        // Second pass: a listed PID is removed unless it appears in the request; with a request of
        // just -1, every listed PID is removed.
        if (curPIDs != null) {
            for (int i = 0; i < curPIDs.length; i++) {
                boolean isRemove = true;

                for (int j = 0; j < pids.length; j++) {
                    if (curPIDs[i] == pids[j]) {
                        isRemove = false;
                        break;
                    }
                }

                if (!isRemove) {
                    continue;
                }

                nRes = SmsRemovePIDFilter(curPIDs[i]);
            }
        }

        // Earlier failures are not reported if a later call succeeds.
        return nRes;
    }

    public int SetEnablePidFilter(int enablePidFilter) {
        m_enablePidFilter = enablePidFilter;
        return m_enablePidFilter;
    }

    /**
     * The -1 entry matches no real PID, so SetPIDFilter ends up removing everything.
     */
    private boolean ClearPIDFilter() {
        return SetPIDFilter(new int[]{-1});
    }


    public String GetExtraData() {
        return "";
    }

    public String GetDriverVersion() {
        return null;
    }

    public String getOEMId() {
        return mStrOEMId;
    }

    /**
     * Sizes above 16 KiB are rejected with -1; otherwise the size is stored and returned.
     */
    public int SetReadSize(int size) {
        if (size > SIZE) {
            return -1;
        }
        Log.i(TAG, "Set Read Data Size: " + size);
        mReadSize = size;
        return mReadSize;
    }

    /**
     * Owns the IN endpoint: queues every free buffer, waits for one completion at a time, passes
     * replies to onResponseMsg and data buffers to the ready list or back to the empty list. Runs
     * until ExitDump.
     */
    class TSDumpThread extends Thread {
        /**
         * m_fStopDump and m_fExitDumpThread are set only by ExitDump; m_fDropFrame is toggled by
         * StartDump and StopDump.
         */
        private boolean m_fExitDumpThread = false;
        private boolean m_fStopDump = false;
        private Object m_ThreadExitSync = new Object();
        /**
         * True means completed data buffers are requeued instead of handed to ReadData.
         */
        private boolean m_fDropFrame = false;

        /**
         * Lets data reach the ready list again.
         */
        public void StartDump() {
            synchronized (m_ThreadExitSync) {
                m_fDropFrame = false;
            }
        }

        /**
         * Sets the drop, stop and exit flags and waits up to 5 s for run to notify that it has
         * ended. While run is blocked in requestWait, it ends only after a completion or when the
         * 5 s run out.
         */
        public void ExitDump() {
            synchronized (m_ThreadExitSync) {
                StopDump();
                m_fStopDump = true;
                m_fExitDumpThread = true;
                try {
                    // wait releases m_ThreadExitSync so run can take it for its final notify.
                    m_ThreadExitSync.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Replies keep being handled while data is dropped.
         */
        public void StopDump() {
            synchronized (m_ThreadExitSync) {
                m_fDropFrame = true;
            }
        }

        /**
         * Returns the pool slot of a buffer, or -1 for a buffer not in the pool.
         */
        private int getBufferIndex(ByteBuffer targetBuffer) {
            for (int i = 0; i < m_DataBuffer.length; i++) {
                // Compared by identity: ByteBuffer.equals compares remaining contents, so two
                // different buffers with equal bytes would match.
                if (targetBuffer == m_DataBuffer[i])
                    return i;
            }

            return -1;
        }

        /**
         * The outer loop ends only on the exit flag; the inner loops end on the stop flag.
         */
        public void run() {
            // Count of requests queued and not yet reaped by requestWait.
            int nBufferInUse = 0;

            try {
                // Each pass reaps leftover requests, resets the pool and then runs the
                // queue-and-wait cycle.
                while (!m_fExitDumpThread) {
                    // Reap requests still queued before resetting the buffers
                    while (!m_fStopDump) {
                        // On the first pass nothing is queued, so the reaping loop ends at once.
                        if (nBufferInUse == 0)
                            break;

                        UsbRequest request = mConnection.requestWait();
                        ByteBuffer buffer = null;
                        int slotIndex = -1;
                        if (request != null) {
                            buffer = (ByteBuffer) request.getClientData();
                            slotIndex = getBufferIndex(buffer);

                            if (slotIndex == -1) {
                                continue;
                            }

                            nBufferInUse--;
                        }
                    }

                    // Safe only once no request is outstanding, because every buffer goes back on
                    // the empty list.
                    ResetBufferState();
                    // Each cycle queues all free buffers and then handles one completion.
                    while (!m_fStopDump) {

                        // Queue every free buffer
                        for (; !m_fStopDump && (m_EmptyList.size() != 0); ) {

                            // The list is also changed by ReadData on another thread, hence the
                            // null check.
                            ByteBuffer buffer = m_EmptyList.remove(0);
                            if (buffer == null) {
                                break;
                            }
                            int slotIndex = getBufferIndex(buffer);
                            if (slotIndex == -1)
                                continue;

                            // Each buffer is queued on its own request, so the client data set in
                            // Init stays correct.
                            m_request[slotIndex].queue(buffer, SIZE);
                            nBufferInUse++;
                        }

                        // With every buffer held on the ready list or by the caller, nothing is
                        // queued and requestWait would have nothing to return, so the thread
                        // sleeps 1 ms and tries queueing again.
                        if (nBufferInUse == 0) {
                            Thread.sleep(1);
                            continue;
                        }
                        // Waits for exactly one completion and then goes back to queueing, so a
                        // buffer returned to the empty list is queued again right away.
                        while (!m_fStopDump) {
                            // requestWait returns whichever queued request completes first on this
                            // connection.
                            UsbRequest request = mConnection.requestWait();
                            ByteBuffer buffer = null;
                            int slotIndex = -1;

                            if (request != null) {
                                buffer = (ByteBuffer) request.getClientData();
                                slotIndex = getBufferIndex(buffer);

                                if (slotIndex == -1) {
                                    continue;
                                }

                                nBufferInUse--;
                                // Stop is checked after the count is updated, so reaping stays
                                // accurate.
                                if (m_fStopDump)
                                    break;

                                // Replies are checked before the drop flag, so commands and tune
                                // indications still work while data is dropped.
                                SmsMsgContainer msg = IsResponse(buffer.array());
                                if (msg != null) {
                                    onResponseMsg(msg);
                                    m_EmptyList.add(buffer);
                                    break;
                                }
                                // Dropped data goes straight back to the empty list.
                                if (m_fDropFrame) {
                                    m_EmptyList.add(buffer);
                                    break;
                                }

                                // Data stays on the ready list until ReadData hands it out and
                                // recycles it on the following call.
                                m_ReadyList.add(buffer);
                                // fileDumper stays null unless a BufferWriter is assigned to it.
                                if (fileDumper != null)
                                    fileDumper.writeMsg(buffer.array());
                                break;
                            }
                        }

                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Wakes ExitDump, which may still be inside its 5 s wait.
            synchronized (m_ThreadExitSync) {
                m_ThreadExitSync.notify();
            }

            Log.i(TAG, "TSDumpThread exit===>");
        }
    }

    /**
     * Parses the 8-byte header of a message that starts at offset 0 of the array.
     */
    private class SmsMsgContainer {
        public int msgType;
        public int msgSrcId;
        public int msgDstId;
        public int msgLength;
        public int msgFlag;
        public byte[] msgData;

        /**
         * Arrays shorter than the header leave every field at 0 and msgData null.
         */
        public SmsMsgContainer(byte[] msg) {
            msgType = 0;
            msgSrcId = 0;
            msgDstId = 0;
            msgLength = 0;
            msgFlag = 0;

            // All fields use the unsigned helpers, so no value here is negative.
            if (msg.length < MSG_HEADER_SIZE) {
                return;
            }

            int i = 0;

            msgType = bytesToS16LE(msg, i);
            i += 2;
            msgSrcId = bytesToS8LE(msg, i);
            i += 1;
            msgDstId = bytesToS8LE(msg, i);
            i += 1;
            msgLength = bytesToS16LE(msg, i);
            i += 2;
            msgFlag = bytesToS16LE(msg, i);
            i += 2;

            // A message with no payload leaves msgData null.
            if (msgLength <= MSG_HEADER_SIZE) {
                return;
            }

            // The declared length is capped by the array length: a length of 20 in a 16384-byte
            // buffer gives 12 payload bytes, and a declared length past the array end is cut
            // short.
            int dataEnd = Math.min(msgLength, msg.length);
            msgData = new byte[dataEnd - MSG_HEADER_SIZE];
            System.arraycopy(msg, MSG_HEADER_SIZE, msgData, 0, msgData.length);
        }
    }


    /**
     * Polls statistics while started: each cycle sends a statistics request, parses the latest
     * saved payload, then waits 50 × 100 ms.
     */
    class SignalThread extends Thread {
        private Object sync = new Object();
        private Object exitEvent = new Object();
        private boolean exitThread = false;
        /**
         * Starts true, so nothing is requested until startSignal.
         */
        private boolean pauseThread = true;
        /**
         * Written by saveSignalBuf on TSDumpThread, read by run on this thread.
         */
        private byte[] signalBuf = null;

        /**
         * Also the monitor that guards pauseThread and the values read by the Get* methods.
         */
        public SignalQuality signal;

        public SignalThread() {
            signal = new SignalQuality(null);
        }

        /**
         * Clears the pause flag under the signal lock and wakes the current 100 ms wait.
         */
        public void startSignal() {
            synchronized (signal) {
                pauseThread = false;
            }
            synchronized (sync) {
                sync.notify();
            }
        }

        /**
         * Pauses, sets the exit flag, wakes the thread and waits up to 500 ms for it to confirm it
         * has ended.
         */
        public void exitSignal() {
            stopSignal();
            exitThread = true;
            synchronized (sync) {
                sync.notify();
            }
            synchronized (exitEvent) {
                try {
                    // Half the sync-request timeout, 500 ms.
                    exitEvent.wait(DEFAULT_SYNC_REQUEST_TIMEOUT / 2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Takes effect at the start of the next cycle; a request already sent still completes.
         */
        public void stopSignal() {
            synchronized (signal) {
                pauseThread = true;
            }
        }

        /**
         * Copies a statistics payload for the next parse; an empty payload returns false.
         */
        public boolean saveSignalBuf(byte[] buf) {
            if (buf.length <= 0)
                return false;

            // The array is reused when large enough, so after a shorter payload its tail still
            // holds bytes from an earlier one.
            if (signalBuf == null || signalBuf.length < buf.length)
                signalBuf = new byte[buf.length];

            System.arraycopy(buf, 0, signalBuf, 0, buf.length);

            return true;
        }

        /**
         * The loop re-checks pauseThread each cycle and ends only on exitThread.
         */
        public void run() {
            while (!exitThread) {
                // The signal lock is held across the request and the parse, so the Get* methods
                // block for up to the request timeout.
                if (!pauseThread) {
                    synchronized (signal) {
                        // Its reply reaches saveSignalBuf through onResponseMsg before this call
                        // returns.
                        sendSyncCtrlMsg(MSG_SMS_GET_STATISTICS_EX_REQ, null, DEFAULT_SYNC_REQUEST_TIMEOUT);
                        if (signalBuf != null)
                            signal.updateSignal(signalBuf);
                    }
                }
                synchronized (sync) {
                    try {
                        int count = 0;

                        // A notify wakes only the current 100 ms wait; the loop keeps waiting
                        // until 50 waits have passed or exitThread is set.
                        while ((count < 50) && (!exitThread)) {
                            sync.wait(100);
                            count++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked after the wait so an exit request ends the thread without sending
                    // another request.
                    if (exitThread) {
                        break;
                    }
                }
            }

            // Confirms the exit to exitSignal.
            synchronized (exitEvent) {
                exitEvent.notify();
            }

        }

    }

    /**
     * Created by a successful Init and cleared by DeInit; the Get* methods return -1 while it is
     * null.
     */
    private SignalThread mSignalProc = null;

    /**
     * Returns the last parsed SNR, 0 after any reset, or -1 when there is no signal thread.
     */
    public int GetSnr() {
        if (mSignalProc != null)
            if (mSignalProc.signal != null) {
                synchronized (mSignalProc.signal) {
                    return mSignalProc.signal.snr;
                }
            }

        return -1;
    }

    /**
     * Gives the native side this instance and the shared buffer pool; called once per Init.
     */
    private static native int NInitLibrary(Bridge pBridge, ByteBuffer[] buffs);

    /**
     * Called by DeInit after the USB connection is closed.
     */
    private static native int NDeInitLibrary();

    /**
     * Scales the stored error count down by 1000: 25000 gives 25, -1 when there is no signal
     * thread.
     */
    public int GetBer() {
        if (mSignalProc != null)
            if (mSignalProc.signal != null) {
                synchronized (mSignalProc.signal) {
                    // Integer division, so values below 1000 give 0.
                    return (mSignalProc.signal.ber / 1000);
                }
            }

        return -1;
    }

    /**
     * True when the scaled value exceeds 20, that is when the raw count is at least 21000.
     */
    private boolean GetBerErr() {
        return (GetBer() > 20);
    }

    /**
     * Returns the 0 to 100 strength bucket, or -1 when there is no signal thread.
     */
    public int GetStrength() {
        if (mSignalProc != null)
            if (mSignalProc.signal != null) {
                synchronized (mSignalProc.signal) {
                    return mSignalProc.signal.strength;
                }
            }

        return -1;
    }

    /**
     * Starts from strength and subtracts 20 when the error count is high, never going below 0:
     * strength 60 with a raw count of 30000 gives 40. A strength of 0 or -1 is returned unchanged.
     */
    public int GetSignalQuality() {
        int signal, snr;
        signal = GetStrength();

        if (signal > 0) {
            snr = GetSnr();
            // Applied only to a positive strength.
            if (GetBerErr())
                signal -= 20;

            // Strength 20 with a high error count gives 0, not -20.
            if (signal < 0)
                signal = 0;
        }
        return signal;
    }

    private void CheckOEMId(byte[] data) {
    }

    private boolean SmsRemovePIDFilter(int pid) {
        return true;
    }

    private boolean SmsAddPIDFilter(int pid) {
        return true;
    }


    private int[] SmsGetPIDList() {
        return null;
    }

    /**
     * Indexes line up: m_request[i] is always queued with m_DataBuffer[i].
     */
    private ByteBuffer[] m_DataBuffer;
    private UsbRequest[] m_request;

    /**
     * Below 256, so every index fits in the low byte of ReadData's result.
     */
    private static final int BUFFER_COUNT = 200;

    /**
     * Broadcasts an internal-error intent combining message type and error code; nothing is sent
     * before Init sets mContext.
     */
    private void SendBroadcast_TunerError(int msgType, int error_code) {
        if(mContext == null)
            return;
        // Type 668 with code 0x80000002 gives (0x029C << 16) | 0x80000002 = 0x829C0002, a negative
        // int.
        int nErroCode = (msgType << 16) | error_code;
        Log.i(TAG, "((msgType << 16) | error): " + nErroCode);
        Intent in = new Intent("com.soldalio.internalerror");
        in.putExtra("error_code", nErroCode);
        mContext.sendBroadcast(in);
    }

    private static final int SMS_DAMN_OFFSET = 4;
    /**
     * Bandwidth codes written into the second field of the tune request.
     */
    private static final int BW_ISDBT_1SEG = 4;
    private static final int BW_ISDBT_3SEG = 5;
    private static final int BW_ISDBT_13SEG = 8;
    /**
     * Device mode sent by InitSmsTuner and the only mode updateSignal parses.
     */
    private static final int SMSHOSTLIB_DEVMD_ISDBT = 5;

    private static final int FIXED_FEATURE_VALUE = 0x300;
    private static final int FIXED_INPUT_VALUE = 0x100;
    private static final int FIXED_OUTPUT_VALUE = 0x200;
    /**
     * Matched against each endpoint's address in Init; both must be found or Init fails.
     */
    private static final int EP_IN = 0x81;
    private static final int EP_OUT = 0x02;

    /**
     * Maps each reply type from SMS_SYNC_RESPONSE_MAP to the monitor sendSyncCtrlMsg waits on and
     * notifyMsg wakes; filled once in the constructor.
     */
    private HashMap<Integer, Object> m_ResMap = null;
}
