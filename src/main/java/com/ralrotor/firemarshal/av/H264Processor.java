/*
 * Parses H.264 sequence and picture parameter set NAL units (SPS and PPS, nal_unit_type 7 and 8)
 * from byte buffers into plain field holders, and serializes those holders back into bytes that
 * begin with a 0x000001 start code. Each parser starts at the NAL header byte given by byteOffset
 * and checks the unit type. It then reads the syntax fields in bitstream order, and copies every
 * bit left in the buffer into trailingData. Each writer emits the same fields in the same order,
 * appends the trailing bits and trims its fixed scratch buffer to the bits written. Readers and
 * writers for the same structure must stay in lockstep, and several optional syntax branches throw
 * IllegalStateException in both directions. The scaling matrix is carried as raw bits captured
 * during parsing rather than re-encoded from its decoded lists.
 */
package com.ralrotor.firemarshal.av;

import com.google.android.exoplayer.util.ParsableBitArray;

import java.util.Arrays;
import java.util.Locale;

import timber.log.Timber;

public class H264Processor {

    // Fixed SPS trailing data written in place of the parsed one when writeSps is asked to use fake trailing data.
    private static final byte[] KNOWN_GOOD_SPS_TRAILING_DATA = new byte[] {
            0x00,
            0x13,
            0x12, // b'10010
            (byte) 0xd0, // b'11010000
            (byte) 0xff, // b'11111111
            (byte) 0xff, // b'11111111
            (byte) 0x8c, // b'10001100
            0x00,
            0x00,
            0x01,
            (byte) 0x80, // b'10000000
            0x77,
            0x35, // b'110101
            (byte) 0x90, // b'10010000
            0x00,
            0x00,
            (byte) 0x98, // b'10011000
            (byte) 0x96, // b'10010110
            (byte) 0x87, // b'10000111
            (byte) 0xff, // b'11111111
            (byte) 0xfc, // b'11111100
            0x08,
            0x00};

    /**
     * Serializes a Pps into a start-code-prefixed NAL unit by writing fields in exactly the order
     * parsePps reads them; the result fed back to parsePps with byteOffset 3 starts at the NAL
     * header. Throws IllegalStateException when num_slice_groups_minus1 is nonzero.
     */
    public static byte[] writePps(Pps pps) {
        // The scratch buffer is fixed at 200 bytes and starts zeroed, so any unwritten bits of the
        // last partial byte stay 0.
        byte[] output = new byte[200];
        output[0] = 0;
        output[1] = 0;
        output[2] = 1;
        ParsableBitArray pba = new ParsableBitArray(output);
        // Moves the bit cursor past the three start-code bytes set just above so the NAL header is
        // written right after them.
        pba.skipBits(24);

        pba.writeBit(false); //Forbidden zero bit
        // The class constant is written, not the nal_ref_idc of the parsed input, which
        // verifyNalHeader reads and discards.
        pba.writeInt(Pps.nal_ref_idc, 2);
        pba.writeInt(Pps.nal_unit_type, 5);

        // Exp-Golomb fields are variable-length, so each must be written in the same order and
        // with the same signedness that parsePps used to read it, or every later field shifts.
        pba.writeUnsignedExpGolombCodedInt(pps.pic_parameter_set_id);
        pba.writeUnsignedExpGolombCodedInt(pps.seq_parameter_set_id);
        pba.writeBit(pps.entropy_coding_mode_flag);
        pba.writeBit(pps.bottom_field_pic_order_in_frame_present_flag);

        pba.writeUnsignedExpGolombCodedInt(pps.num_slice_groups_minus1);
        // The value is written before it is checked, but the partially filled buffer is discarded
        // when the exception is thrown.
        if (pps.num_slice_groups_minus1 != 0) {
            throw new IllegalStateException("Unimplemented param value. Cannot write");
        }

        pba.writeUnsignedExpGolombCodedInt(pps.num_ref_idx_l0_default_active_minus1);
        pba.writeUnsignedExpGolombCodedInt(pps.num_ref_idx_l1_default_active_minus1);
        pba.writeBit(pps.weighted_pred_flag);
        pba.writeInt(pps.weighted_bipred_idc, 2);
        pba.writeSignedExpGolombCodedInt(pps.pic_init_qp_minus26);
        pba.writeSignedExpGolombCodedInt(pps.pic_init_qs_minus26);
        pba.writeSignedExpGolombCodedInt(pps.chroma_qp_index_offset);
        pba.writeBit(pps.deblocking_filter_control_present_flag);
        pba.writeBit(pps.constrained_intra_pred_flag);
        pba.writeBit(pps.redundant_pic_cnt_present_flag);

        // Copies every bit of the trailingData array, including any zero padding added to fill its
        // last byte when parsePps built it.
        ParsableBitArray trailingData = new ParsableBitArray(pps.trailingData);
        while (trailingData.bitsLeft() > 0) {
            pba.writeBit(trailingData.readBit());
        }

        byte[] data = pba.data;
        // Trims to whole bytes covering the cursor; for example, a cursor at bit 83 gives ceil(83
        // / 8.0) = 11 bytes, start code included.
        byte[] preciseCopy = new byte[(int) Math.ceil(pba.getPosition() / 8.0)];
        System.arraycopy(data, 0, preciseCopy, 0, preciseCopy.length);
        return preciseCopy;
    }

    /**
     * Parses a PPS NAL unit starting at byteOffset. All bits after the parsed fields are kept as trailingData.
     */
    public static Pps parsePps(byte[] ppsBuf, int byteOffset) {
        Pps pps = new Pps();
        ParsableBitArray data = new ParsableBitArray(ppsBuf);
        // byteOffset must point at the NAL header byte itself, not at a start code in front of it.
        data.skipBits(byteOffset * 8);

        // Consumes the 8 header bits and throws if the 5-bit type is not 8.
        verifyNalHeader(data, Pps.nal_unit_type);

        pps.pic_parameter_set_id = data.readUnsignedExpGolombCodedInt();
        pps.seq_parameter_set_id = data.readUnsignedExpGolombCodedInt();

        pps.entropy_coding_mode_flag = data.readBit();
        pps.bottom_field_pic_order_in_frame_present_flag = data.readBit();

        pps.num_slice_groups_minus1 = data.readUnsignedExpGolombCodedInt();
        // Only single-slice-group PPS data is supported, since the slice group syntax that would
        // follow is not read.
        if (pps.num_slice_groups_minus1 != 0) {
            throw new IllegalStateException("Unimplemented param value. Cannot capture");
        }

        pps.num_ref_idx_l0_default_active_minus1 = data.readUnsignedExpGolombCodedInt();
        pps.num_ref_idx_l1_default_active_minus1 = data.readUnsignedExpGolombCodedInt();
        pps.weighted_pred_flag = data.readBit();
        pps.weighted_bipred_idc = data.readBits(2);
        pps.pic_init_qp_minus26 = data.readSignedExpGolombCodedInt();
        pps.pic_init_qs_minus26 = data.readSignedExpGolombCodedInt();
        pps.chroma_qp_index_offset = data.readSignedExpGolombCodedInt();
        pps.deblocking_filter_control_present_flag = data.readBit();
        pps.constrained_intra_pred_flag = data.readBit();
        pps.redundant_pic_cnt_present_flag = data.readBit();

        // Write out the rest of the data as trailingData
        // If nothing is trailing, then byteLen will be 0
        int trailingDataByteLen = (int) Math.ceil(data.bitsLeft() / 8.0);
        // For example, 13 bits left gives a 2-byte array whose last 3 bits stay zero; exactly 0
        // bits left gives an empty array rather than null.
        pps.trailingData = new byte[trailingDataByteLen];
        ParsableBitArray trailingData = new ParsableBitArray(pps.trailingData);
        // bitsLeft runs to the end of the whole ppsBuf, so anything after this NAL unit in the
        // buffer is captured as trailing data too.
        while (data.bitsLeft() > 0) {
            trailingData.writeBit(data.readBit());
        }

        return pps;
    }

    /**
     * Parses an SPS NAL unit starting at byteOffset. The scaling matrix is kept as raw bits and all bits after
     * the parsed fields are kept as trailingData.
     */
    public static Sps parseSps(byte[] spsBuf, int byteOffset) {
        Sps sps = new Sps();
        ParsableBitArray data = new ParsableBitArray(spsBuf);
        // As with parsePps, byteOffset points at the NAL header byte and the parse runs to the end
        // of spsBuf.
        data.skipBits(byteOffset * 8);

        // Throws unless the header's 5-bit type is 7.
        verifyNalHeader(data, Sps.nal_unit_type);

        sps.profile_idc = data.readBits(8);
        sps.constraint_set0_flag = data.readBit();
        sps.constraint_set1_flag = data.readBit();
        sps.constraint_set2_flag = data.readBit();
        sps.constraint_set3_flag = data.readBit();
        sps.constraint_set4_flag = data.readBit();
        sps.constraint_set5_flag = data.readBit();
        // These two bits are not stored; writeSps always writes them as zeros.
        data.skipBits(2); // reserved_zero_2bits
        sps.level_idc = data.readBits(8);
        sps.seq_parameter_set_id = data.readUnsignedExpGolombCodedInt();

        // These profiles carry chroma format, bit depth and scaling matrix fields.
        if (sps.profile_idc == 100 || sps.profile_idc == 110 ||
                sps.profile_idc == 122 || sps.profile_idc == 244 ||
                sps.profile_idc == 44  || sps.profile_idc == 83 ||
                sps.profile_idc == 86  || sps.profile_idc == 118 ||
                sps.profile_idc == 128 || sps.profile_idc == 138) {
            // For profiles outside this list the chroma, bit depth and scaling fields keep their
            // default values of 0 or false, and writeSps skips them by testing the same list.
            sps.chroma_format_idc = data.readUnsignedExpGolombCodedInt();
            // separate_colour_plane_flag is present only for chroma_format_idc 3 and otherwise
            // stays false.
            if (sps.chroma_format_idc == 3) {
                sps.separate_colour_plane_flag = data.readBit();
            }

            sps.bit_depth_luma_minus8 = data.readUnsignedExpGolombCodedInt();
            sps.bit_depth_chroma_minus8 = data.readUnsignedExpGolombCodedInt();
            sps.qpprime_y_zero_transform_bypass_flag = data.readBit();
            sps.seq_scaling_matrix_present_flag = data.readBit();

            // Records the bit position before the scaling lists so the exact bits they occupy can
            // be copied out afterwards.
            int preScalingMatrixPos = data.getPosition();
            if (sps.seq_scaling_matrix_present_flag) {
                // Six 4x4 lists are always present, followed by 2 8x8 lists, or 6 when
                // chroma_format_idc is 3, giving 8 or 12 presence flags.
                int limit = (sps.chroma_format_idc != 3) ? 8 : 12;
                sps.seq_scaling_list_present_flag = new boolean[limit];
                for (int i = 0; i < limit; i++) {
                    sps.seq_scaling_list_present_flag[i] = data.readBit();
                    if (sps.seq_scaling_list_present_flag[i]) {
                        // Indices 0..5 fill ScalingList4x4 rows 0..5; indices 6 and up fill
                        // ScalingList8x8 rows starting at 0, so i = 7 fills row 1.
                        if (i < 6) {
                            parseScalingList(data,
                                    sps.ScalingList4x4[i],
                                    sps.UseDefaultScalingMatrix4x4Flag[i / 3],
                                    i);
                        } else {
                            parseScalingList(data,
                                    sps.ScalingList8x8[i - 6],
                                    sps.UseDefaultScalingMatrix8x8Flag[(i - 6) / 3],
                                    i - 6);
                        }
                    }

                }
            }
            // Re-read the scaling matrix bits and keep them as raw data
            sps.scalingMatrixBitLen = data.getPosition() - preScalingMatrixPos;
            Timber.d("Parsed %d scaling matrix bits", sps.scalingMatrixBitLen);
            // Rounds up to whole bytes; for example, 19 bits gives a 3-byte array. When the matrix
            // flag is false the length is 0 and the array is empty.
            sps.scalingMatrix = new byte[(int) Math.ceil((double) sps.scalingMatrixBitLen / 8)];
            // Rewinds to the saved position and re-reads the same bits, leaving the cursor exactly
            // where the scaling parse ended.
            data.setPosition(preScalingMatrixPos);
            ParsableBitArray scalingMatrix = new ParsableBitArray(sps.scalingMatrix);
            for (int idx = 0; idx < sps.scalingMatrixBitLen; idx++) {
                scalingMatrix.writeBit(data.readBit());
            }
        }

        sps.log2_max_frame_num_minus4 = data.readUnsignedExpGolombCodedInt();
        sps.pic_order_cnt_type = data.readUnsignedExpGolombCodedInt();
        // Only type 0 carries an extra field here; any other value apart from 1 is accepted with
        // nothing more read.
        if (sps.pic_order_cnt_type == 0) {
            sps.log2_max_pic_order_cnt_lsb_minus4 = data.readUnsignedExpGolombCodedInt();
        } else if (sps.pic_order_cnt_type == 1) {
            // Type 1 carries offset tables that are not parsed, so parsing stops.
            throw new IllegalStateException("Unimplemented params. Cannot capture");
        }

        sps.max_num_ref_frames = data.readUnsignedExpGolombCodedInt();
        sps.gaps_in_frame_num_value_allowed_flag = data.readBit();
        sps.pic_width_in_mbs_minus1 = data.readUnsignedExpGolombCodedInt();
        sps.pic_height_in_map_units_minus1 = data.readUnsignedExpGolombCodedInt();
        sps.frame_mbs_only_flag = data.readBit();
        // mb_adaptive_frame_field_flag exists only when frame_mbs_only_flag is false; otherwise it
        // stays false.
        if (!sps.frame_mbs_only_flag) {
            sps.mb_adaptive_frame_field_flag = data.readBit();
        }

        sps.direct_8x8_inference_flag = data.readBit();
        sps.frame_cropping_flag = data.readBit();
        if (sps.frame_cropping_flag) {
            // The four crop offsets that would follow are not parsed, so any SPS with cropping is
            // rejected.
            throw new IllegalStateException("Unimplemented frame_cropping_flag params. Cannot capture");
        }

        sps.vui_parameters_present_flag = data.readBit();
        if (sps.vui_parameters_present_flag) {
            // The vui field stays null when the flag is false, which writeSps relies on by
            // checking the same flag first.
            sps.vui = parseVui(data);
        }

        // Same rule as in parsePps: every remaining bit up to the end of spsBuf is kept, padded
        // with zeros up to a whole byte.
        int trailingDataByteLen = (int) Math.ceil(data.bitsLeft() / 8.0);
        sps.trailingData = new byte[trailingDataByteLen];
        ParsableBitArray trailingData = new ParsableBitArray(sps.trailingData);
        while (data.bitsLeft() > 0) {
            trailingData.writeBit(data.readBit());
        }

        return sps;
    }

    /**
     * Writes an SPS NAL unit, prefixed with a 0x000001 start code.
     *
     * @param useFakeTrailingData writes KNOWN_GOOD_SPS_TRAILING_DATA instead of the SPS's own trailing data
     */
    public static byte[] writeSps(Sps sps, boolean useFakeTrailingData) {
        // Serializes an Sps using a zeroed 400-byte scratch buffer, writing fields in the exact
        // order parseSps reads them.
        byte[] output = new byte[400];
        output[0] = 0;
        output[1] = 0;
        output[2] = 1;
        ParsableBitArray pba = new ParsableBitArray(output);
        pba.skipBits(24);

        pba.writeBit(false); //Forbidden zero bit
        // Like the PPS writer, this uses the fixed class constant rather than any value from the
        // parsed header.
        pba.writeInt(Sps.nal_ref_idc, 2);
        pba.writeInt(Sps.nal_unit_type, 5);

        pba.writeInt(sps.profile_idc, 8);

        pba.writeBit(sps.constraint_set0_flag);
        pba.writeBit(sps.constraint_set1_flag);
        pba.writeBit(sps.constraint_set2_flag);
        pba.writeBit(sps.constraint_set3_flag);
        pba.writeBit(sps.constraint_set4_flag);
        pba.writeBit(sps.constraint_set5_flag);
        // The two reserved bits are written as zeros, matching the two bits parseSps skips.
        pba.writeBit(false);
        pba.writeBit(false);

        pba.writeInt(sps.level_idc, 8);
        pba.writeUnsignedExpGolombCodedInt(sps.seq_parameter_set_id);

        // These profiles carry chroma format, bit depth and scaling matrix fields.
        if (sps.profile_idc == 100 || sps.profile_idc == 110 ||
                sps.profile_idc == 122 || sps.profile_idc == 244 ||
                sps.profile_idc == 44  || sps.profile_idc == 83 ||
                sps.profile_idc == 86  || sps.profile_idc == 118 ||
                sps.profile_idc == 128 || sps.profile_idc == 138) {
            
            // These fields are written only for the same profile list parseSps tests, so a
            // profile_idc change must keep the two lists identical.
            pba.writeUnsignedExpGolombCodedInt(sps.chroma_format_idc);
            if (sps.chroma_format_idc == 3) {
                pba.writeBit(sps.separate_colour_plane_flag);
            }

            pba.writeUnsignedExpGolombCodedInt(sps.bit_depth_luma_minus8);
            pba.writeUnsignedExpGolombCodedInt(sps.bit_depth_chroma_minus8);
            pba.writeBit(sps.qpprime_y_zero_transform_bypass_flag);
            pba.writeBit(sps.seq_scaling_matrix_present_flag);
            if (sps.seq_scaling_matrix_present_flag) {
                // A matrix flag set without captured bits would leave nothing to copy, so writing
                // stops with an exception.
                if (sps.scalingMatrix == null)
                    throw new IllegalStateException("Scaling matrix present flag but no scaling matrix!");

                // Copy the raw scaling matrix bits captured by parseSps
                ParsableBitArray scalingMatrix = new ParsableBitArray(sps.scalingMatrix);
                // Copies exactly scalingMatrixBitLen bits rather than every bit of the array, so
                // the zero padding in its last byte is not written.
                for (int idx = 0; idx < sps.scalingMatrixBitLen; idx++) {
                    pba.writeBit(scalingMatrix.readBit());
                }
            }
        }

        pba.writeUnsignedExpGolombCodedInt(sps.log2_max_frame_num_minus4);
        pba.writeUnsignedExpGolombCodedInt(sps.pic_order_cnt_type);
        // Only type 0 can be written; any other value throws, including values parseSps accepted.
        if (sps.pic_order_cnt_type == 0) {
            pba.writeUnsignedExpGolombCodedInt(sps.log2_max_pic_order_cnt_lsb_minus4);
        } else {
            throw new IllegalStateException("Unimplemented params. Cannot write");
        }

        pba.writeUnsignedExpGolombCodedInt(sps.max_num_ref_frames);
        pba.writeBit(sps.gaps_in_frame_num_value_allowed_flag);
        pba.writeUnsignedExpGolombCodedInt(sps.pic_width_in_mbs_minus1);
        pba.writeUnsignedExpGolombCodedInt(sps.pic_height_in_map_units_minus1);
        pba.writeBit(sps.frame_mbs_only_flag);
        if (!sps.frame_mbs_only_flag) {
            pba.writeBit(sps.mb_adaptive_frame_field_flag);
        }

        pba.writeBit(sps.direct_8x8_inference_flag);
        pba.writeBit(sps.frame_cropping_flag);
        // The flag is written before the check, but the exception discards the output.
        if (sps.frame_cropping_flag) {
            throw new IllegalStateException("Unimplemented params. Cannot write");
        }

        pba.writeBit(sps.vui_parameters_present_flag);
        if (sps.vui_parameters_present_flag) {
            // writeVui writes fields in the same order as parseVui, with the same conditional
            // branches.
            writeVui(sps.vui, pba);
        }

        // With useFakeTrailingData the fixed table replaces sps.trailingData, which then may be
        // null; otherwise sps.trailingData is copied in full.
        ParsableBitArray trailingData = new ParsableBitArray(
                useFakeTrailingData ? KNOWN_GOOD_SPS_TRAILING_DATA : sps.trailingData);
        while (trailingData.bitsLeft() > 0) {
            pba.writeBit(trailingData.readBit());
        }

        byte[] data = pba.data;
        // Same trimming as writePps: the output length is ceil(cursor / 8), including the 3-byte
        // start code.
        byte[] preciseCopy = new byte[(int) Math.ceil(pba.getPosition() / 8.0)];
        System.arraycopy(data, 0, preciseCopy, 0, preciseCopy.length);
        return preciseCopy;
    }

    private static void logLastBits(ParsableBitArray pba, int numBits) {
        int origPos = pba.getPosition();
        pba.setPosition(pba.getPosition() - numBits);
        StringBuilder lastBits = new StringBuilder();
        while (pba.getPosition() < origPos) {
            lastBits.append(pba.readBit() ? "1" : "0");
            if (isPositionByteAligned(pba.getPosition()))
                lastBits.append(' ');
        }
        Timber.d("Last %d bits: %s", numBits, lastBits.toString());
        Timber.d("pba ends on pos %d. byte %d bit %d", pba.getPosition(), pba.getPosition() / 8, pba.getPosition() % 8);
        pba.setPosition(origPos);
    }

    private static String compareByteArrays(byte[] arr1, byte[] arr2) {
        StringBuilder sb = new StringBuilder("\nidx\t1\t2");
        for (int idx = 0; idx < arr1.length; idx++) {
            if (arr1[idx] != arr2[idx]) {
                sb.append(String.format(Locale.US, "\n[%d]\t%s\t%s",
                        idx,
                        Integer.toBinaryString(arr1[idx]),
                        Integer.toBinaryString(arr2[idx])));
            }
        }
        return sb.toString();
    }

    private static void readTrailingBits(ParsableBitArray data) {
        boolean stopBit = data.readBit();
        if (stopBit) {
            int stopBitPos = data.getPosition();
            while (true) {
                if (H264Processor.isPositionByteAligned(data.getPosition())) {
                    Timber.d("Read %d trailing 0 bits successfully! Byte-aligned: %b", data.getPosition() - stopBitPos,
                            data.getPosition() % 8 == 0);
                    return;
                } else {
                    boolean zeroBit = data.readBit();
                    if (!zeroBit) {
                        continue;
                    } else {
                        Timber.e("Trailing zero bit was 1!");
                        return;
                    }
                }

            }
        } else {
            Timber.e("Stop bit was not 1!");
        }
    }

    private static void writeTrailingBits(ParsableBitArray data) {
        data.writeBit(true);
        int stopPos = data.getPosition();
        while (true) {
            if (H264Processor.isPositionByteAligned(data.getPosition())) {
                Timber.d("Wrote %d trailing bits. Stop is byte-aligned: %b", data.getPosition() - stopPos,
                        data.getPosition() % 8 == 0);
                return;
            } else {
                data.writeBit(false);
            }
        }
    }

    private static boolean isPositionByteAligned(int position) {
        return position % 8 == 0;
    }

    /**
     * Reads the one-byte NAL header: 1 forbidden bit, 2 nal_ref_idc bits (both discarded) and a
     * 5-bit type that must match. The cursor is left on the first payload bit.
     */
    private static void verifyNalHeader(ParsableBitArray data, int expectedNalUnitType) {
        data.readBit(); // forbidden_zero_bit
        data.readBits(2); // nal_ref_idc
        int nalUnitType = data.readBits(5);
        if (expectedNalUnitType != nalUnitType) {
            throw new IllegalStateException(String.format(
                    Locale.US, "Expected nal type %d but got %d", expectedNalUnitType, nalUnitType));
        }
        // The "(SPS)" tag is printed only for type 7; PPS headers log the number alone.
        Timber.d("Nal type %d %s", nalUnitType, nalUnitType == 7 ? "(SPS)" : "");
    }

    private static void writeScalingList(ParsableBitArray pba, int[] scalingList, boolean useDefaultScalingMatrixFlag) {
        int lastScale = 8;
        int nextScale = 8;
        int j;
        for(j = 0; j < scalingList.length; ++j) {
            if(nextScale != 0) {
                nextScale = scalingList[j];
                if(useDefaultScalingMatrixFlag)
                    nextScale = 0;
                int deltaScale = (nextScale - lastScale) % 256;
                pba.writeSignedExpGolombCodedInt(deltaScale);
            }

            lastScale = scalingList[j];
        }

    }

    /**
     * Quirk of this function is that it's responsible for marking "useDefaultScalingMatrixFlags"
     *
     * 7.3.2.1.1.1 says:
     * "useDefaultScalingMatrixFlag[ i ] equal to 1 specifies that the values of the scaling list are
     * specified by the default scaling list of Table 7-2 for i in the range of 0..5, and by the
     * default scaling lists of Table 7-3 for i in the range of 6..11."
     *
     * The index of the flag to set in useDefaultScalingMatrixFlags is passed in by the caller.
     */
    private static void parseScalingList(ParsableBitArray data, int[] scalingList,
                                         boolean[] useDefaultScalingMatrixFlags, int useDefaultScalingMatrixFlagsIndex) {
        // Decodes delta-coded scale values. Each delta read changes the previous value modulo 256,
        // and a result of 0 stops further reads and repeats the last value to the end of the list.
        int lastScale = 8;
        int nextScale = 8;
        int j;
        for(j = 0; j < scalingList.length; ++j) {
            if(nextScale != 0) {
                int deltaScale = data.readSignedExpGolombCodedInt();
                // Adding 256 before the modulo keeps the result in 0..255 when the delta is
                // negative; for example, lastScale 8 and delta -10 give (8 - 10 + 256) % 256 =
                // 254.
                nextScale = (lastScale + deltaScale + 256) % 256;
                // Rewritten on every read, but it ends true only when the first delta produces 0.
                // For example, lastScale 8 and delta -8 at j = 0 set it, and no later read happens
                // to clear it.
                useDefaultScalingMatrixFlags[useDefaultScalingMatrixFlagsIndex] = (j == 0 && nextScale == 0);
            }

            // A nextScale of 0 means stop, so the entry copies lastScale; after the j = 0 stop
            // above, every entry becomes 8.
            scalingList[j] = nextScale == 0 ? lastScale : nextScale;
            lastScale = scalingList[j];
        }

    }

    /**
     * Reads VUI fields into a new Vui in bitstream order. Colour description or chroma location
     * data makes it throw, since their fields are not parsed.
     */
    private static Vui parseVui(ParsableBitArray data) {
        Vui vui = new Vui();
        vui.aspect_ratio_info_present_flag = data.readBit();
        if (vui.aspect_ratio_info_present_flag) {
            vui.aspect_ratio_idc = data.readBits(8);
            // Only aspect_ratio_idc 255 carries explicit 16-bit SAR width and height; other values
            // leave both at 0.
            if (vui.aspect_ratio_idc == 255) {
                vui.sar_width = data.readBits(16);
                vui.sar_height = data.readBits(16);
            }
        }

        vui.overscan_info_present_flag = data.readBit();
        if (vui.overscan_info_present_flag) {
            vui.overscan_appropriate_flag = data.readBit();
        }

        vui.video_signal_type_present_flag = data.readBit();
        if (vui.video_signal_type_present_flag) {
            vui.video_format = data.readBits(3);
            vui.video_full_range_flag = data.readBit();
            vui.colour_description_present_flag = data.readBit();
            if (vui.colour_description_present_flag) {
                // The colour primaries, transfer and matrix bytes that would follow are not read,
                // so parsing cannot continue.
                throw new IllegalStateException("Unimplemented params! Cannot capture");
            }
        }

        vui.chroma_loc_info_present_flag = data.readBit();
        if (vui.chroma_loc_info_present_flag) {
            throw new IllegalStateException("Unimplemented params! Cannot capture");
        }

        vui.timing_info_present_flag = data.readBit();
        if (vui.timing_info_present_flag) {
            // The two 32-bit fields are read straight into int, so a value above Integer.MAX_VALUE
            // is stored as negative and writeInt writes the same 32 bits back.
            vui.num_units_in_tick = data.readBits(32);
            vui.time_scale = data.readBits(32);
            vui.fixed_frame_rate_flag = data.readBit();
        }

        vui.nal_hrd_parameters_present_flag = data.readBit();
        if (vui.nal_hrd_parameters_present_flag) {
            vui.nal_hrd = parseHrd(data);
        }

        vui.vcl_hrd_parameters_present_flag = data.readBit();
        if (vui.vcl_hrd_parameters_present_flag) {
            vui.vcl_hrd = parseHrd(data);
        }

        // low_delay_hrd_flag is present only when at least one HRD block was read; otherwise it
        // stays false.
        if (vui.nal_hrd_parameters_present_flag || vui.vcl_hrd_parameters_present_flag) {
            vui.low_delay_hrd_flag = data.readBit();
        }

        vui.pict_struct_present_flag = data.readBit();

        vui.bitstream_restriction_flag = data.readBit();
        // The six bitstream restriction values are read only under this flag and otherwise stay 0.
        if (vui.bitstream_restriction_flag) {
            vui.motion_vectors_over_pic_boundaries_flag = data.readBit();
            vui.max_bytes_per_pic_denom = data.readUnsignedExpGolombCodedInt();
            vui.max_bits_per_mb_denom = data.readUnsignedExpGolombCodedInt();
            vui.log2_max_mv_length_horizontal = data.readUnsignedExpGolombCodedInt();
            vui.log2_max_mv_length_vertical = data.readUnsignedExpGolombCodedInt();
            vui.max_num_reorder_frames = data.readUnsignedExpGolombCodedInt();
            vui.max_dec_frame_buffering = data.readUnsignedExpGolombCodedInt();
        }
        return vui;
    }

    /**
     * Writes a Vui in the same order and with the same conditions as parseVui; a change to one
     * must be mirrored in the other.
     */
    private static void writeVui(Vui vui, ParsableBitArray data) {
        data.writeBit(vui.aspect_ratio_info_present_flag);
        if (vui.aspect_ratio_info_present_flag) {
            data.writeInt(vui.aspect_ratio_idc, 8);
            // Mirrors the parser: SAR width and height are written only for aspect_ratio_idc 255.
            if (vui.aspect_ratio_idc == 255) {
                data.writeInt(vui.sar_width, 16);
                data.writeInt(vui.sar_height, 16);
            }
        }

        data.writeBit(vui.overscan_info_present_flag);
        if (vui.overscan_info_present_flag) {
            data.writeBit(vui.overscan_appropriate_flag);
        }

        data.writeBit(vui.video_signal_type_present_flag);
        if (vui.video_signal_type_present_flag) {
            data.writeInt(vui.video_format, 3);
            data.writeBit(vui.video_full_range_flag);
            data.writeBit(vui.colour_description_present_flag);
            if (vui.colour_description_present_flag) {
                throw new IllegalStateException("Unimplemented params! Cannot write");
            }
        }

        data.writeBit(vui.chroma_loc_info_present_flag);
        if (vui.chroma_loc_info_present_flag) {
            throw new IllegalStateException("Unimplemented params! Cannot write");
        }

        data.writeBit(vui.timing_info_present_flag);
        if (vui.timing_info_present_flag) {
            data.writeInt(vui.num_units_in_tick, 32);
            data.writeInt(vui.time_scale, 32);
            data.writeBit(vui.fixed_frame_rate_flag);
        }

        data.writeBit(vui.nal_hrd_parameters_present_flag);
        if (vui.nal_hrd_parameters_present_flag) {
            writeHrd(vui.nal_hrd, data);
        }

        data.writeBit(vui.vcl_hrd_parameters_present_flag);
        if (vui.vcl_hrd_parameters_present_flag) {
            writeHrd(vui.vcl_hrd, data);
        }

        // Written under the same condition parseVui reads it, so the bit count matches on both
        // sides.
        if (vui.nal_hrd_parameters_present_flag || vui.vcl_hrd_parameters_present_flag) {
            data.writeBit(vui.low_delay_hrd_flag);
        }

        data.writeBit(vui.pict_struct_present_flag);

        data.writeBit(vui.bitstream_restriction_flag);
        if (vui.bitstream_restriction_flag) {
            data.writeBit(vui.motion_vectors_over_pic_boundaries_flag);
            data.writeUnsignedExpGolombCodedInt(vui.max_bytes_per_pic_denom);
            data.writeUnsignedExpGolombCodedInt(vui.max_bits_per_mb_denom);
            data.writeUnsignedExpGolombCodedInt(vui.log2_max_mv_length_horizontal);
            data.writeUnsignedExpGolombCodedInt(vui.log2_max_mv_length_vertical);
            data.writeUnsignedExpGolombCodedInt(vui.max_num_reorder_frames);
            data.writeUnsignedExpGolombCodedInt(vui.max_dec_frame_buffering);
        }
    }

    /**
     * Reads one HRD parameter block into a new Hrd, with one rate, size and CBR entry per coded
     * picture buffer.
     */
    private static Hrd parseHrd(ParsableBitArray data) {
        Hrd hrd = new Hrd();
        hrd.cpb_cnt_minus1 = data.readUnsignedExpGolombCodedInt();
        // Rejects counts outside 0..31 before they are used as array sizes, so a corrupt value
        // cannot allocate a huge array.
        if (hrd.cpb_cnt_minus1 < 0 || hrd.cpb_cnt_minus1 > 31) {
            throw new IllegalStateException(String.format(
                    Locale.US, "cpb_cnt_minus1 %d out of range 0..31", hrd.cpb_cnt_minus1));
        }
        hrd.bit_rate_scale = data.readBits(4);
        hrd.cpb_size_scale = data.readBits(4);
        // Arrays hold cpb_cnt_minus1 + 1 entries; for example, cpb_cnt_minus1 = 0 gives a single
        // schedule at index 0.
        hrd.bit_rate_value_minus1 = new int[hrd.cpb_cnt_minus1 + 1];
        hrd.cpb_size_value_minus1 = new int[hrd.cpb_cnt_minus1 + 1];
        hrd.cbr_flag = new boolean[hrd.cpb_cnt_minus1 + 1];
        for (int SchedSelIdx = 0; SchedSelIdx <= hrd.cpb_cnt_minus1; SchedSelIdx++) {
            hrd.bit_rate_value_minus1[SchedSelIdx] = data.readUnsignedExpGolombCodedInt();
            hrd.cpb_size_value_minus1[SchedSelIdx] = data.readUnsignedExpGolombCodedInt();
            hrd.cbr_flag[SchedSelIdx] = data.readBit();
        }
        // Four fixed 5-bit length fields end the block.
        hrd.initial_cpb_removal_delay_length_minus1 = data.readBits(5);
        hrd.cpb_removal_delay_length_minus1 = data.readBits(5);
        hrd.dpb_output_delay_length_minus1 = data.readBits(5);
        hrd.time_offset_length = data.readBits(5);
        return hrd;
    }

    /**
     * Writes an Hrd in parseHrd order; the three per-schedule arrays must have at least
     * cpb_cnt_minus1 + 1 entries, as parseHrd allocates them.
     */
    private static void writeHrd(Hrd hrd, ParsableBitArray data) {
        data.writeUnsignedExpGolombCodedInt(hrd.cpb_cnt_minus1);
        data.writeInt(hrd.bit_rate_scale, 4);
        data.writeInt(hrd.cpb_size_scale, 4);
        // The loop bound is inclusive, matching parseHrd, so cpb_cnt_minus1 = 2 writes three
        // schedules.
        for (int SchedSelIdx = 0; SchedSelIdx <= hrd.cpb_cnt_minus1; SchedSelIdx++) {
            data.writeUnsignedExpGolombCodedInt(hrd.bit_rate_value_minus1[SchedSelIdx]);
            data.writeUnsignedExpGolombCodedInt(hrd.cpb_size_value_minus1[SchedSelIdx]);
            data.writeBit(hrd.cbr_flag[SchedSelIdx]);
        }
        data.writeInt(hrd.initial_cpb_removal_delay_length_minus1, 5);
        data.writeInt(hrd.cpb_removal_delay_length_minus1, 5);
        data.writeInt(hrd.dpb_output_delay_length_minus1, 5);
        data.writeInt(hrd.time_offset_length, 5);
    }

    private static void skipScalingList(ParsableBitArray bitArray, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int i = 0; i < size; i ++) {
            if (nextScale != 0) {
                int deltaScale = bitArray.readSignedExpGolombCodedInt();
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            if (nextScale != 0)
                lastScale = nextScale;
        }
    }

    private static int log2(int n) {
        return (int) Math.ceil(Math.log(n) / Math.log(2));
    }

    /**
     * Holds parsed PPS fields; instance fields are filled by parsePps and read by writePps, and
     * can be edited between the two calls.
     */
    public static class Pps {
        /**
         * Written into every PPS header by writePps; nal_unit_type is also the value parsePps
         * requires.
         */
        public static final int nal_ref_idc = 3;
        public static final int nal_unit_type = 8;

        public int pic_parameter_set_id;
        public int seq_parameter_set_id;
        public boolean entropy_coding_mode_flag;
        public boolean bottom_field_pic_order_in_frame_present_flag;
        public int num_slice_groups_minus1;
        public int num_ref_idx_l0_default_active_minus1;
        public int num_ref_idx_l1_default_active_minus1;
        public boolean weighted_pred_flag;
        public int weighted_bipred_idc;
        public int pic_init_qp_minus26;
        public int pic_init_qs_minus26;
        public int chroma_qp_index_offset;
        public boolean deblocking_filter_control_present_flag;
        public boolean constrained_intra_pred_flag;
        public boolean redundant_pic_cnt_present_flag;
        /**
         * Every bit after redundant_pic_cnt_present_flag up to the end of the input buffer,
         * zero-padded to a whole byte; writePps needs it to be non-null.
         */
        public byte[] trailingData;
    }

    /**
     * Holds parsed SPS fields; parseSps fills it and writeSps reads it back in the same order.
     */
    public static class Sps {
        public static final int nal_ref_idc = 3;
        public static final int nal_unit_type = 7;

        public int profile_idc;
        public boolean constraint_set0_flag;
        public boolean constraint_set1_flag;
        public boolean constraint_set2_flag;
        public boolean constraint_set3_flag;
        public boolean constraint_set4_flag;
        public boolean constraint_set5_flag;
        public int level_idc;
        public int seq_parameter_set_id;
        public int chroma_format_idc;
        public boolean separate_colour_plane_flag;
        public int bit_depth_luma_minus8;
        public int bit_depth_chroma_minus8;
        public boolean qpprime_y_zero_transform_bypass_flag;
        public boolean seq_scaling_matrix_present_flag;
        /**
         * Rows are sized for six 4x4 lists of 16 entries and six 8x8 lists of 64 entries, the
         * largest counts parseSps can fill.
         */
        public int[][] ScalingList4x4 = new int[6][16];
        public boolean[][] UseDefaultScalingMatrix4x4Flag = new boolean[2][16];
        public int[][] ScalingList8x8 = new int[6][64];
        public boolean[][] UseDefaultScalingMatrix8x8Flag = new boolean[2][64];

        /**
         * The raw bits of the scaling lists as they appeared in the bitstream, packed from bit 0
         * and zero-padded; writeSps copies these bits rather than re-encoding the decoded lists.
         */
        public byte[] scalingMatrix;
        /**
         * The number of meaningful bits in scalingMatrix; it is 0 when no matrix was present.
         */
        public int scalingMatrixBitLen;

        public boolean[] seq_scaling_list_present_flag; //seq_scaling_list_present_flag[i] index i = 0..7, or 0..11 when chroma_format_idc is 3
        public int log2_max_frame_num_minus4;
        public int pic_order_cnt_type;
        public int log2_max_pic_order_cnt_lsb_minus4;
        public int max_num_ref_frames;
        public boolean gaps_in_frame_num_value_allowed_flag;
        public int pic_width_in_mbs_minus1;
        public int pic_height_in_map_units_minus1;
        public boolean frame_mbs_only_flag;
        public boolean mb_adaptive_frame_field_flag;
        public boolean direct_8x8_inference_flag;

        public boolean frame_cropping_flag;
        public boolean vui_parameters_present_flag;
        /**
         * Set only when vui_parameters_present_flag is true; otherwise null.
         */
        public Vui vui;
        public byte[] trailingData;

        /**
         * Builds a debug string; the two-dimensional scaling arrays go through Arrays.toString,
         * which prints each row's array reference rather than its values.
         */
        @Override
        public String toString() {
            return "Sps{" +
                    "profile_idc=" + profile_idc +
                    ", constraint_set0_flag=" + constraint_set0_flag +
                    ", constraint_set1_flag=" + constraint_set1_flag +
                    ", constraint_set2_flag=" + constraint_set2_flag +
                    ", constraint_set3_flag=" + constraint_set3_flag +
                    ", constraint_set4_flag=" + constraint_set4_flag +
                    ", constraint_set5_flag=" + constraint_set5_flag +
                    ", level_idc=" + level_idc +
                    ", seq_parameter_set_id=" + seq_parameter_set_id +
                    ", chroma_format_idc=" + chroma_format_idc +
                    ", separate_colour_plane_flag=" + separate_colour_plane_flag +
                    ", bit_depth_lumna_minus8=" + bit_depth_luma_minus8 +
                    ", bit_depth_chroma_minus8=" + bit_depth_chroma_minus8 +
                    ", qpprime_y_zero_transform_bypass_flag=" + qpprime_y_zero_transform_bypass_flag +
                    ", seq_scaling_matrix_present_flag=" + seq_scaling_matrix_present_flag +
                    ", scalingMatrix=" + Arrays.toString(scalingMatrix) +
                    ", scalingMatrixBitLen=" + scalingMatrixBitLen +
                    ", seq_scaling_list_present_flag=" + Arrays.toString(seq_scaling_list_present_flag) +
                    ", ScalingList4x4=" + Arrays.toString(ScalingList4x4) +
                    ", UseDefaultScalingMatrix4x4Flag=" + Arrays.toString(UseDefaultScalingMatrix4x4Flag) +
                    ", ScalingList8x8=" + Arrays.toString(ScalingList8x8) +
                    ", UseDefaultScalingMatrix8x8Flag=" + Arrays.toString(UseDefaultScalingMatrix8x8Flag) +
                    ", log2_max_frame_num_minus4=" + log2_max_frame_num_minus4 +
                    ", pic_order_cnt_type=" + pic_order_cnt_type +
                    ", log2_max_pic_order_cnt_lsb_minus4=" + log2_max_pic_order_cnt_lsb_minus4 +
                    ", max_num_ref_frames=" + max_num_ref_frames +
                    ", gaps_in_frame_num_value_allowed_flag=" + gaps_in_frame_num_value_allowed_flag +
                    ", pic_width_in_mbs_minus1=" + pic_width_in_mbs_minus1 +
                    ", pic_height_in_map_units_minus1=" + pic_height_in_map_units_minus1 +
                    ", frame_mbs_only_flag=" + frame_mbs_only_flag +
                    ", mb_adaptive_frame_field_flag=" + mb_adaptive_frame_field_flag +
                    ", direct_8x8_inference_flag=" + direct_8x8_inference_flag +
                    ", frame_cropping_flag=" + frame_cropping_flag +
                    ", vui_parameters_present_flag=" + vui_parameters_present_flag +
                    ", vui=" + vui +
                    ", trailingData=" + Arrays.toString(trailingData) +
                    '}';
        }
    }

    /**
     * Video usability information (VUI) parameters.
     */
    public static class Vui {
        public boolean aspect_ratio_info_present_flag;
        public int aspect_ratio_idc;
        public int sar_width;
        public int sar_height;
        public boolean overscan_info_present_flag;
        public boolean overscan_appropriate_flag;
        public boolean video_signal_type_present_flag;
        public int video_format;
        public boolean video_full_range_flag;
        public boolean colour_description_present_flag;
        public boolean chroma_loc_info_present_flag;
        public boolean timing_info_present_flag;
        public int num_units_in_tick;
        public int time_scale;
        public boolean fixed_frame_rate_flag;
        public boolean nal_hrd_parameters_present_flag;
        public Hrd nal_hrd;
        public boolean vcl_hrd_parameters_present_flag;
        public Hrd vcl_hrd;
        public boolean low_delay_hrd_flag;
        public boolean pict_struct_present_flag;
        public boolean bitstream_restriction_flag;
        public boolean motion_vectors_over_pic_boundaries_flag;
        public int max_bytes_per_pic_denom;
        public int max_bits_per_mb_denom;
        public int log2_max_mv_length_horizontal;
        public int log2_max_mv_length_vertical;
        public int max_num_reorder_frames;
        public int max_dec_frame_buffering;

        /**
         * Builds a debug string of the VUI fields, nesting each Hrd's own toString.
         */
        @Override
        public String toString() {
            return "Vui{" +
                    "aspect_ratio_info_present_flag=" + aspect_ratio_info_present_flag +
                    ", aspect_ratio_idc=" + aspect_ratio_idc +
                    ", overscan_info_present_flag=" + overscan_info_present_flag +
                    ", overscan_appropriate_flag=" + overscan_appropriate_flag +
                    ", video_signal_type_present_flag=" + video_signal_type_present_flag +
                    ", video_format=" + video_format +
                    ", video_full_range_flag=" + video_full_range_flag +
                    ", colour_description_present_flag=" + colour_description_present_flag +
                    ", chroma_loc_info_present_flag=" + chroma_loc_info_present_flag +
                    ", timing_info_present_flag=" + timing_info_present_flag +
                    ", num_units_in_tick=" + num_units_in_tick +
                    ", time_scale=" + time_scale +
                    ", fixed_frame_rate_flag=" + fixed_frame_rate_flag +
                    ", nal_hrd_parameters_present_flag=" + nal_hrd_parameters_present_flag +
                    ", nal_hrd=" + nal_hrd +
                    ", vcl_hrd_parameters_present_flag=" + vcl_hrd_parameters_present_flag +
                    ", vcl_hrd=" + vcl_hrd +
                    ", low_delay_hrd_flag=" + low_delay_hrd_flag +
                    ", pict_struct_present_flag=" + pict_struct_present_flag +
                    ", bitstream_restriction_flag=" + bitstream_restriction_flag +
                    ", motion_vectors_over_pic_boundaries_flag=" + motion_vectors_over_pic_boundaries_flag +
                    ", max_bytes_per_pic_denom=" + max_bytes_per_pic_denom +
                    ", max_bits_per_mb_denom=" + max_bits_per_mb_denom +
                    ", log2_max_mv_length_horizontal=" + log2_max_mv_length_horizontal +
                    ", log2_max_mv_length_vertical=" + log2_max_mv_length_vertical +
                    ", max_num_reorder_frames=" + max_num_reorder_frames +
                    ", max_dec_frame_buffering=" + max_dec_frame_buffering +
                    '}';
        }
    }

    /**
     * Holds one HRD parameter block; the three array fields are parallel and indexed by schedule
     * number from 0 to cpb_cnt_minus1.
     */
    public static class Hrd {
        public int cpb_cnt_minus1;
        public int bit_rate_scale;
        public int cpb_size_scale;
        public int[] bit_rate_value_minus1;
        public int[] cpb_size_value_minus1;
        public boolean[] cbr_flag;
        public int initial_cpb_removal_delay_length_minus1;
        public int cpb_removal_delay_length_minus1;
        public int dpb_output_delay_length_minus1;
        public int time_offset_length;

        /**
         * Builds a debug string, printing the per-schedule arrays through Arrays.toString.
         */
        @Override
        public String toString() {
            return "Hrd{" +
                    "cpb_cnt_minus1=" + cpb_cnt_minus1 +
                    ", bit_rate_scale=" + bit_rate_scale +
                    ", cpb_size_scale=" + cpb_size_scale +
                    ", bit_rate_value_minus1=" + Arrays.toString(bit_rate_value_minus1) +
                    ", cpb_size_value_minus1=" + Arrays.toString(cpb_size_value_minus1) +
                    ", cbr_flag=" + Arrays.toString(cbr_flag) +
                    ", initial_cpb_removal_delay_length_minus1=" + initial_cpb_removal_delay_length_minus1 +
                    ", cpb_removal_delay_length_minus1=" + cpb_removal_delay_length_minus1 +
                    ", dpb_output_delay_length_minus1=" + dpb_output_delay_length_minus1 +
                    ", time_offset_length=" + time_offset_length +
                    '}';
        }
    }


}
