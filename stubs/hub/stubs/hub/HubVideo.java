/*
 * Stand-in for the camera hub: its video service (VideoSource, port 9500). After startStream it
 * sends an H.264 test picture, made here, to the phone's VideoSink (UDP, address and port from the
 * Host argument) as oneway VideoSink.handleFrame calls in the binary protocol, until the phone
 * fires user.video.stop, hub.video.timeout_s pass without user.video.start / continue (or a
 * start/configure call), or stop. Panel and tilt updates (configurePanel, ptzAnimate) are logged.
 *
 * Datagrams. One handleFrame message is cut into fragments of at most 1400 bytes, each sent as:
 *   8 bytes  HubSerialDatagramTransportHeader: "DGTP", u16 n = bytes after these 8, u16 ~n
 *   1 byte   version (1)
 *   1 byte   request id: one per message, counting up, modulo 256
 *   u16      fragment index, from 0
 *   u16      fragment count
 *   then the fragment's bytes; the message is the fragments joined in index order.
 * All numbers big-endian. The phone answers each sender with RequestAssembler's 4-byte status
 * (version, last request id, packet loss, request loss); rising request loss is logged.
 *
 * Picture: Baseline profile, CAVLC, frame size and nightmode from the FrameInfo asked for (size
 * rounded up to whole 16x16 macroblocks). Every macroblock is Intra 16x16 with DC prediction and
 * only a luma DC coefficient (QP 28, where a DC level of c adds exactly c to each sample), which
 * draws moving grey stripes and a bright block. Keyframes (SPS, PPS, IDR) every hub.video.fps
 * frames and after each start or configure; I frames between them.
 */
package stubs.hub;

import com.ralrotor.firemarshal.thrift.generated.common.Error;
import com.ralrotor.firemarshal.thrift.generated.common.Host;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelUpdateMode;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSink;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSource;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

class HubVideo implements VideoSource.Iface {
  static final int VERSION = 1, FRAGMENT = 1400;

  private final int fps = HubStub.seti("hub.video.fps", 15);
  private final long timeoutMs = HubStub.seti("hub.video.timeout_s", 10) * 1000L;
  private volatile FrameInfo config;
  private volatile boolean keyFrameWanted;
  private volatile long lastKeepAlive;
  private DatagramSocket udp;

  private static boolean valid(FrameInfo c) {
    return c != null && c.width > 0 && c.height > 0 && c.width <= 4096 && c.height <= 4096;
  }

  /** The stream's configuration as the phone last set it (start, configure, panel and tilt updates); null before any. */
  FrameInfo config() {
    return config;
  }

  boolean isStreaming() {
    return udp != null && !udp.isClosed();
  }

  @Override public synchronized Error startStream(Host phone, VideoStream stream, FrameInfo cfg) {
    if (phone == null || phone.address == null || !valid(cfg)) return Error.BadParameters;
    stop();
    InetSocketAddress to = new InetSocketAddress(phone.address, phone.port);
    try {
      udp = new DatagramSocket();
    } catch (IOException e) {
      return Error.NetworkError;
    }
    config = cfg.deepCopy();
    keyFrameWanted = true;
    lastKeepAlive = System.currentTimeMillis();
    DatagramSocket socket = udp;
    HubStub.daemon("video", () -> stream(socket, to));
    HubStub.daemon("video status", () -> status(socket));
    HubStub.log("video %s %dx%d to %s", stream, cfg.width, cfg.height, to);
    return Error.NoError;
  }

  @Override public synchronized Error configureStream(VideoStream stream, FrameInfo cfg) {
    if (!valid(cfg)) return Error.BadParameters;
    if (!isStreaming()) return Error.AppStreamNotStarted;
    config = cfg.deepCopy();
    keyFrameWanted = true;
    lastKeepAlive = System.currentTimeMillis();
    HubStub.log("video reconfigured to %dx%d", cfg.width, cfg.height);
    return Error.NoError;
  }

  @Override public void ptzAnimate(VideoStream stream, byte panelIndex, PanelInfo panel, int duration) {
    HubStub.log("ptzAnimate panel %d over %d ms: %s", panelIndex, duration, panel);
    setPanel(panelIndex, panel);
  }

  @Override public void configurePanel(VideoStream stream, byte panelIndex, PanelInfo panel, PanelUpdateMode mode) {
    HubStub.log("configurePanel %d (%s): %s", panelIndex, mode, panel);
    setPanel(panelIndex, panel);
  }

  private synchronized void setPanel(int index, PanelInfo panel) {
    FrameInfo c = config;
    if (c == null || panel == null || c.panels == null || index < 0 || index >= c.panels.size()) return;
    FrameInfo next = c.deepCopy();
    next.panels.set(index, panel.deepCopy());
    config = next;
  }

  /** Events fired through eventd that concern video. */
  void onEvent(String event) {
    if ("user.video.stop".equals(event)) stop();
    else if ("user.video.start".equals(event) || "user.video.continue".equals(event)) {
      lastKeepAlive = System.currentTimeMillis();
    }
  }

  synchronized void stop() {
    if (isStreaming()) {
      udp.close();
      HubStub.log("video stopped");
    }
  }

  private void stream(DatagramSocket socket, InetSocketAddress to) {
    long start = System.nanoTime();
    int number = 0, sinceKey = 0, lastKey = 0, idrId = -1;
    try {
      while (!socket.isClosed() && System.currentTimeMillis() - lastKeepAlive < timeoutMs) {
        FrameInfo cfg = config;
        if (keyFrameWanted || sinceKey >= fps) {
          keyFrameWanted = false;
          sinceKey = 0;
          lastKey = number;
          idrId++;
        }
        byte[] frame = H264.frame(cfg.width, cfg.height, sinceKey == 0, sinceKey, idrId, number, cfg.nightmode);
        FrameInfo info = cfg.deepCopy().setNumber(number).setLast_iframe(lastKey)
            .setTimestamp((System.nanoTime() - start) / 1000).setPlayback_ts(System.currentTimeMillis() * 1000);
        TMemoryBuffer message = new TMemoryBuffer(frame.length + 1024);
        new VideoSink.Client(new TBinaryProtocol(message)).handleFrame(ByteBuffer.wrap(frame), info);
        send(socket, to, number, Arrays.copyOf(message.getArray(), message.length()));
        number++;
        sinceKey++;
        long sleepNs = start + number * 1_000_000_000L / fps - System.nanoTime();
        if (sleepNs > 0) Thread.sleep(sleepNs / 1_000_000, (int) (sleepNs % 1_000_000));
      }
    } catch (IOException | TException | InterruptedException e) {
      if (!socket.isClosed()) HubStub.log("video send failed: %s", e);
    }
    socket.close();
    HubStub.log("video stream to %s ended after %d frames", to, number);
  }

  static void send(DatagramSocket socket, InetSocketAddress to, int requestId, byte[] message) throws IOException {
    int count = Math.max(1, (message.length + FRAGMENT - 1) / FRAGMENT);
    for (int i = 0; i < count; i++) {
      int off = i * FRAGMENT, len = Math.min(FRAGMENT, message.length - off), size = 6 + len;
      ByteBuffer d = ByteBuffer.allocate(8 + size);
      d.put(new byte[] {'D', 'G', 'T', 'P'}).putShort((short) size).putShort((short) ~size);
      d.put((byte) VERSION).put((byte) requestId).putShort((short) i).putShort((short) count).put(message, off, len);
      socket.send(new DatagramPacket(d.array(), d.capacity(), to));
    }
  }

  private void status(DatagramSocket socket) {
    byte[] b = new byte[64];
    int requestLoss = 0;
    while (!socket.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(b, b.length);
        socket.receive(p);
        if (p.getLength() >= 4 && (b[3] & 0xFF) != requestLoss) {
          requestLoss = b[3] & 0xFF;
          HubStub.log("phone reports %d lost frames, %d lost datagrams", requestLoss, b[2] & 0xFF);
        }
      } catch (IOException closed) {
        return;
      }
    }
  }

  /** The test picture as H.264 Annex B access units. */
  static final class H264 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int cur, bits;

    void u(int n, int v) {
      for (int i = n - 1; i >= 0; i--) {
        cur = cur << 1 | (v >>> i & 1);
        if (++bits == 8) {
          out.write(cur);
          cur = bits = 0;
        }
      }
    }

    void ue(int v) {
      int len = 32 - Integer.numberOfLeadingZeros(v + 1);
      u(len - 1, 0);
      u(len, v + 1);
    }

    void se(int v) {
      ue(v <= 0 ? -2 * v : 2 * v - 1);
    }

    /** Appends rbsp_trailing_bits and writes the unit with its start code and emulation prevention. */
    void nal(ByteArrayOutputStream to, int refIdc, int type) {
      u(1, 1);
      while (bits != 0) u(1, 0);
      to.write(0);
      to.write(0);
      to.write(0);
      to.write(1);
      to.write(refIdc << 5 | type);
      int zeros = 0;
      for (byte b : out.toByteArray()) {
        if (zeros >= 2 && (b & 0xFF) <= 3) {
          to.write(3);
          zeros = 0;
        }
        to.write(b);
        zeros = b == 0 ? zeros + 1 : 0;
      }
    }

    /** Intra16x16DCLevel holding the single level c at scan position 0 (nC is always 0 here). */
    void dc(int c) {
      if (c == 0) {
        u(1, 1); // coeff_token: no coefficients
        return;
      }
      if (c == 1 || c == -1) {
        u(2, 1); // coeff_token: one coefficient, a trailing one
        u(1, c < 0 ? 1 : 0);
      } else {
        u(6, 5); // coeff_token: one coefficient, no trailing ones
        int code = (c > 0 ? 2 * c - 2 : -2 * c - 1) - 2;
        int prefix = code < 14 ? code : code < 30 ? 14 : 15;
        u(prefix, 0);
        u(1, 1);
        if (prefix == 14) u(4, code - 14);
        if (prefix == 15) u(12, code - 30);
      }
      u(1, 1); // total_zeros 0
    }

    static int sample(int mx, int my, int mbW, int mbH, int t, boolean night) {
      int v = 40 + (mx + my + t / 2) % 12 * 16;
      if (Math.abs(my - mbH / 2) <= 1 && Math.floorMod(mx - t / 2, mbW) <= 2) v = 235;
      return night ? v / 3 : v;
    }

    static byte[] frame(int width, int height, boolean key, int index, int idrId, int t, boolean night) {
      int mbW = (width + 15) / 16, mbH = (height + 15) / 16, mbs = mbW * mbH;
      ByteArrayOutputStream au = new ByteArrayOutputStream();
      if (key) {
        H264 sps = new H264();
        sps.u(8, 66); // Baseline
        sps.u(8, 0xC0); // constraint_set0 and 1
        sps.u(8, mbs <= 3600 ? 31 : mbs <= 8192 ? 40 : 51);
        sps.ue(0); // seq_parameter_set_id
        sps.ue(4); // log2_max_frame_num_minus4
        sps.ue(0); // pic_order_cnt_type
        sps.ue(5); // log2_max_pic_order_cnt_lsb_minus4
        sps.ue(1); // max_num_ref_frames
        sps.u(1, 0); // gaps_in_frame_num_value_allowed_flag
        sps.ue(mbW - 1);
        sps.ue(mbH - 1);
        sps.u(1, 1); // frame_mbs_only_flag
        sps.u(1, 1); // direct_8x8_inference_flag
        sps.u(1, 0); // frame_cropping_flag
        sps.u(1, 0); // vui_parameters_present_flag
        sps.nal(au, 3, 7);
        H264 pps = new H264();
        pps.ue(0); // pic_parameter_set_id
        pps.ue(0); // seq_parameter_set_id
        pps.u(1, 0); // CAVLC
        pps.u(1, 0); // bottom_field_pic_order_in_frame_present_flag
        pps.ue(0); // num_slice_groups_minus1
        pps.ue(0);
        pps.ue(0); // num_ref_idx_l0/l1_default_active_minus1
        pps.u(1, 0); // weighted_pred_flag
        pps.u(2, 0); // weighted_bipred_idc
        pps.se(2); // pic_init_qp 28
        pps.se(0);
        pps.se(0); // pic_init_qs, chroma_qp_index_offset
        pps.u(1, 1); // deblocking_filter_control_present_flag
        pps.u(1, 0); // constrained_intra_pred_flag
        pps.u(1, 0); // redundant_pic_cnt_present_flag
        pps.nal(au, 3, 8);
      }
      H264 s = new H264();
      s.ue(0); // first_mb_in_slice
      s.ue(7); // I
      s.ue(0); // pic_parameter_set_id
      s.u(8, index & 0xFF); // frame_num
      if (key) s.ue(idrId & 0xFFFF);
      s.u(9, 2 * index & 0x1FF); // pic_order_cnt_lsb
      if (key) s.u(2, 0); // no_output_of_prior_pics, long_term_reference
      else s.u(1, 0); // adaptive_ref_pic_marking_mode_flag
      s.se(0); // slice_qp_delta
      s.ue(1); // deblocking off
      int[] above = new int[mbW];
      for (int my = 0; my < mbH; my++) {
        int left = 0;
        for (int mx = 0; mx < mbW; mx++) {
          int pred = mx > 0 && my > 0 ? (left + above[mx] + 1) >> 1 : mx > 0 ? left : my > 0 ? above[mx] : 128;
          int v = sample(mx, my, mbW, mbH, t, night);
          s.ue(3); // I_16x16, DC prediction, no coded AC or chroma
          s.ue(0); // intra_chroma_pred_mode DC
          s.se(0); // mb_qp_delta
          s.dc(v - pred);
          left = above[mx] = v;
        }
      }
      s.nal(au, key ? 3 : 2, key ? 5 : 1);
      return au.toByteArray();
    }
  }
}
