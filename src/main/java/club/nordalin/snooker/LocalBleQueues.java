/*
 * Queues outgoing messages for at most two peers and hands them out one packet at a time, with a
 * single packet outstanding until complete acknowledges it. Each peer's lane splits its head
 * message into fragments sized by the negotiated MTU; next picks a lane and returns the next
 * fragment with a fresh token, and complete steps through the fragments, dropping the message
 * after the last one or the whole peer on failure. Message and fragment buffers are zeroed when
 * released, and every method synchronizes on the queue.
 */
package club.nordalin.snooker;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

final class LocalBleQueues {
  static final class Packet {
    final String peer;
    final long token;
    final byte[] bytes;
    Packet(String peer, long token, byte[] bytes) {
      this.peer = peer;
      this.token = token;
      this.bytes = bytes;
    }
  }

  private static final class Lane {
    final ArrayDeque<byte[]> messages = new ArrayDeque<>();
    int bytes;
    java.util.List<byte[]> fragments;
    int index;
    int messageId;
    /**
     * Payload bytes per packet; mtu sets it to MTU minus 3, capped at 512, e.g. MTU 185 gives 182.
     */
    int packetSize = 20;
    boolean priority;
    void clear() {
      for (byte[] message : messages) java.util.Arrays.fill(message, (byte) 0);
      messages.clear();
      bytes = 0;
      if (fragments != null) for (byte[] fragment : fragments) java.util.Arrays.fill(fragment, (byte) 0);
      fragments = null;
      index = 0;
    }
  }

  private final LinkedHashMap<String, Lane> lanes = new LinkedHashMap<>();
  private Packet pending;
  private long sequence;
  private int priorityBurst;
  private String last = "";

  synchronized boolean add(String peer) {
    // Rejects a missing, empty or duplicate peer, and any third peer.
    if (peer == null || peer.isEmpty() || lanes.containsKey(peer)
        || lanes.size() >= 2) return false;
    lanes.put(peer, new Lane());
    return true;
  }

  synchronized void priority(String peer, boolean value) {
    Lane lane = lanes.get(peer);
    if (lane != null) lane.priority = value;
  }

  synchronized void mtu(String peer, int mtu) {
    Lane lane = lanes.get(peer);
    if (lane == null || mtu < 23) return;
    lane.packetSize = Math.min(512, mtu - 3);
  }

  synchronized boolean send(String peer, byte[] message) {
    Lane lane = lanes.get(peer);
    // Per-lane limits: a message of 1 to 16413 bytes, at most 8 queued messages and 65536 queued
    // bytes. The stored copy is what gets zeroed later, not the caller's array.
    if (lane == null || message == null || message.length < 1
        || message.length > 16413
        || lane.messages.size() >= 8
        || lane.bytes + message.length > 65536) return false;
    lane.messages.add(message.clone());
    lane.bytes += message.length;
    return true;
  }

  /** Returns one link packet. Priority lanes receive up to three consecutive packets when bulk traffic waits. */
  synchronized Packet next() {
    // Nothing new is issued while a packet awaits complete.
    if (pending != null) return null;
    String priorityPeer = null;
    String bulkPeer = null;
    for (Map.Entry<String, Lane> entry : lanes.entrySet()) {
      if (entry.getValue().messages.isEmpty()) continue;
      if (entry.getValue().priority) {
        priorityPeer = entry.getKey();
        continue;
      }
      // Among bulk lanes it moves past the one served last, so two waiting bulk peers alternate.
      if (bulkPeer == null || last.equals(bulkPeer)) bulkPeer = entry.getKey();
    }
    String selected = priorityPeer != null ? priorityPeer : bulkPeer;
    // After three priority packets in a row, one bulk packet goes out if bulk traffic waits; that
    // resets priorityBurst to 0, allowing three more priority packets.
    if (priorityPeer != null && bulkPeer != null && priorityBurst >= 3) selected = bulkPeer;
    if (selected == null) return null;
    Lane lane = lanes.get(selected);
    // Fragments are built once per message; the id passed on wraps at 16 bits.
    if (lane.fragments == null) {
      lane.fragments = LocalRefereeCodec.fragments(lane.messageId++ & 0xFFFF,
          lane.messages.peek(), lane.packetSize);
      lane.index = 0;
    }
    if (lane.priority) priorityBurst++;
    else priorityBurst = 0;
    last = selected;
    // The caller gets a copy of the fragment; the lane's own fragments stay until the whole
    // message completes.
    pending = new Packet(selected, ++sequence, lane.fragments.get(lane.index).clone());
    return pending;
  }

  synchronized boolean complete(String peer, long token, boolean success) {
    // A stale token or other peer is ignored and leaves the pending packet in place.
    if (pending == null || pending.token != token || !pending.peer.equals(peer)) return false;
    java.util.Arrays.fill(pending.bytes, (byte) 0);
    pending = null;
    Lane lane = lanes.get(peer);
    if (lane == null) return true;
    // A failed write discards the peer's lane and all its queued messages; the peer must be added
    // again.
    if (!success) {
      remove(peer);
      return true;
    }
    // While fragments remain, the next call to next sends the one at the advanced index.
    if (++lane.index != lane.fragments.size()) return true;
    byte[] message = lane.messages.remove();
    lane.bytes -= message.length;
    java.util.Arrays.fill(message, (byte) 0);
    for (byte[] fragment : lane.fragments) java.util.Arrays.fill(fragment, (byte) 0);
    lane.fragments = null;
    lane.index = 0;
    return true;
  }

  synchronized void remove(String peer) {
    Lane lane = lanes.remove(peer);
    if (lane != null) lane.clear();
    if (pending != null && pending.peer.equals(peer)) {
      java.util.Arrays.fill(pending.bytes, (byte) 0);
      pending = null;
    }
  }

  synchronized void clear() {
    for (Lane lane : lanes.values()) lane.clear();
    lanes.clear();
    if (pending != null) java.util.Arrays.fill(pending.bytes, (byte) 0);
    pending = null;
    priorityBurst = 0;
    last = "";
  }

  synchronized int peers() {
    return lanes.size();
  }
}
