/*
 * Builds AntennaCommand objects for the reader: each method picks a one-byte command code, packs
 * its arguments into a data array and passes both to sendCommandWithTimeout. That method addresses
 * every command to AntennaCommand.ADDRESS_BROADCAST and sets its timeoutInMills. Plain queries go
 * through sendCommand and data-carrying settings go through sendCommandWithData, both using
 * shortTimeout, while inventory and read commands default to longTimeout. The power helpers return
 * ordered lists in which a group selection comes before each block of powers, so callers must send
 * them in list order. The builder keeps no state beyond its two timeouts, so its methods can be
 * called in any order.
 */
package command

import app.bytes.HexConverter
import model.AntCount
import model.GroupSelect

class CommandBuilder {
  /**
   * Used by sendCommand and sendCommandWithData, so every query and setting without an explicit
   * timeout gets 1000.
   */
  private val shortTimeout: Long = 1000
  /**
   * Default for the inventory, antenna-switch and tag-read commands, which take a timeout
   * parameter.
   */
  private val longTimeout: Long = 2000
  /**
   * The payload is exactly three bytes, in the order session, target, repeat.
   */
  fun customizedSessionTargetInventory(session: Byte, target: Byte,repeat: Byte, timeout: Long = longTimeout): AntennaCommand {
    return sendCommandWithTimeout(0x8B.toByte(), byteArrayOf(session, target, repeat), timeout)
  }
  /**
   * The payload is ten bytes: each antenna byte followed by its stay byte, then interval and
   * repeat last.
   */
  fun fastSwitch4Antennas(btA: Byte, btStayA: Byte, btB: Byte, btStayB: Byte, btC: Byte, btStayC: Byte, btD: Byte, btStayD: Byte, btInterval: Byte, btRepeat: Byte, timeout: Long = longTimeout): AntennaCommand {
    return sendCommandWithTimeout(0x8A.toByte(),
      byteArrayOf(btA, btStayA, btB, btStayB, btC, btStayC, btD, btStayD, btInterval, btRepeat)
      , timeout)
  }
  /**
   * Uses the same command code 0x8A as fastSwitch4Antennas, and its payload has the same layout;
   * only the length differs, 18 bytes instead of 10.
   */
  fun fastSwitch8Antennas(btA: Byte, btStayA: Byte, btB: Byte, btStayB: Byte, btC: Byte, btStayC: Byte, btD: Byte, btStayD: Byte, btE: Byte, btStayE: Byte, btF: Byte, btStayF: Byte, btG: Byte, btStayG: Byte, btH: Byte, btStayH: Byte, btInterval: Byte, btRepeat: Byte, timeout: Long = longTimeout): AntennaCommand {
    return sendCommandWithTimeout(0x8A.toByte(),
      byteArrayOf(btA, btStayA, btB, btStayB, btC, btStayC, btD, btStayD, btE, btStayE, btF, btStayF, btG, btStayG, btH, btStayH, btInterval, btRepeat)
      , timeout)
  }
  /**
   * toByte keeps only the low 8 bits of repeat, so 255 is sent as 0xFF and 256 as 0x00.
   */
  fun realtimeInventory(repeat: Int, timeout: Long = longTimeout): AntennaCommand {
    return sendCommandWithTimeout(0x89.toByte(), byteArrayOf(repeat.toByte()), timeout)
  }
  /**
   * The data is fixed at 7 bytes: area, startAddr, dataLen, then the password from offset 3. A
   * password longer than 4 bytes makes arraycopy throw, and a shorter one leaves trailing zero
   * bytes.
   */
  fun readTag(area: Byte, startAddr: Byte, dataLen: Int, password: ByteArray, timeout: Long = longTimeout): AntennaCommand {
    val data = ByteArray(7)
    data[0] = area
    data[1] = startAddr
    data[2] = dataLen.toByte()
    System.arraycopy(password, 0, data, 3, password.size)
    return sendCommandWithTimeout(0x81.toByte(), data, timeout)
  }
  /**
   * saveFlash chooses command 0x8D over 0x8C, and enable sends 0x8D as the value, otherwise 0xFF.
   */
  fun setOptionOn(enable: Boolean, saveFlash: Boolean = false): AntennaCommand {
    val cmd = if (saveFlash) 0x8D else 0x8C
    val value = if (enable) 0x8D else 0xFF
    return sendCommandWithData(cmd.toByte(), byteArrayOf(value.toByte()))
  }
  /**
   * Same command choice as setOptionOn, but the enabled value is 0x8C instead of 0x8D.
   */
  fun setOptionOff(enable: Boolean, saveFlash: Boolean = false): AntennaCommand {
    val cmd = if (saveFlash) 0x8D else 0x8C
    val value = if (enable) 0x8C else 0xFF
    return sendCommandWithData(cmd.toByte(), byteArrayOf(value.toByte()))
  }
  /**
   * Each int is cut to its low byte, and the array length is kept, so the caller decides how many
   * power bytes are sent.
   */
  fun powerCommand(powers: IntArray): AntennaCommand {
    return setPowerData(powers.map { it.toByte() }.toByteArray())
  }
  fun setPowerData(powers: ByteArray): AntennaCommand {
    return sendCommandWithData(0x76.toByte(), powers)
  }
  fun sendCommand(cmd: Byte): AntennaCommand {
    return sendCommandWithTimeout(cmd, null, shortTimeout)
  }
  fun sendCommandWithData(cmd: Byte, data: ByteArray): AntennaCommand {
    return sendCommandWithTimeout(cmd, data, shortTimeout)
  }
  /**
   * A null data selects the AntennaCommand constructor without data. Both branches set the same
   * broadcast address and timeout.
   */
  fun sendCommandWithTimeout(cmd: Byte, data: ByteArray?, timeout: Long): AntennaCommand {
    return if (data == null) {
      AntennaCommand(AntennaCommand.ADDRESS_BROADCAST, cmd).also { it.timeoutInMills = timeout }
    } else {
      AntennaCommand(AntennaCommand.ADDRESS_BROADCAST, cmd, data).also { it.timeoutInMills = timeout }
    }
  }
  /**
   * No timeout is set here. Instead noResponse is flagged, and reset relies on this.
   */
  fun sendCommandNoAck(cmd: Byte): AntennaCommand {
    return AntennaCommand(AntennaCommand.ADDRESS_BROADCAST, cmd).also { it.noResponse = true }
  }
  fun reset(): AntennaCommand {
    return sendCommandNoAck(0x70.toByte())
  }
  fun queryOutputPower(): AntennaCommand {
    return sendCommand(0x77.toByte())
  }
  fun queryOutputPower8(): AntennaCommand {
    return sendCommand(0x97.toByte())
  }
  /**
   * For ANT_4 and ANT_8, one command carries 4 or 8 copies of power; for example, power 30 with
   * ANT_4 sends [30, 30, 30, 30]. ANT_16 yields four commands in a fixed order: select group 1, 8
   * powers, select group 2, 8 powers.
   */
  fun powersForAntCount(power: Int, antCount: AntCount): List<AntennaCommand> {
    val list = mutableListOf<AntennaCommand>()
    when (antCount) {
      AntCount.ANT_4 -> {
        list.add(setPowerData(ByteArray(4) { power.toByte() }))
      }
      AntCount.ANT_8 -> {
        list.add(setPowerData(ByteArray(8) { power.toByte() }))
      }
      AntCount.ANT_16 -> {
        list.add(selectGroup(GroupSelect.GROUP_1.group))
        list.add(setPowerData(ByteArray(8) { power.toByte() }))
        list.add(selectGroup(GroupSelect.GROUP_2.group))
        list.add(setPowerData(ByteArray(8) { power.toByte() }))
      }
    }

    return list
  }
  /**
   * ANT_4 and ANT_8 pass the whole array on without checking its length. ANT_16 needs at least 16
   * entries: indices 0–7 go after the group 1 selection and 8–15 after the group 2 selection, and
   * a shorter array makes subList throw.
   */
  fun powersArrayForAntCount(powers: IntArray, antCount: AntCount): List<AntennaCommand> {
    val list = mutableListOf<AntennaCommand>()
    when (antCount) {
      AntCount.ANT_4 -> {
        list.add(powerCommand(powers))
      }
      AntCount.ANT_8 -> {
        list.add(powerCommand(powers))
      }
      AntCount.ANT_16 -> {
        list.add(selectGroup(GroupSelect.GROUP_1.group))
        list.add(powerCommand(powers.toList().subList(0, 8).toIntArray()))
        list.add(selectGroup(GroupSelect.GROUP_2.group))
        list.add(powerCommand(powers.toList().subList(8, 16).toIntArray()))
      }
    }

    return list
  }
  fun queryWorkGroup(): AntennaCommand {
    return sendCommand(0x6D.toByte())
  }
  fun selectGroup(group: Byte): AntennaCommand {
    return sendCommandWithData(0x6C.toByte(), byteArrayOf(group))
  }
  fun queryWorkAntenna(): AntennaCommand{
    return sendCommand(0x75.toByte())
  }
  /**
   * antNumber is 1-based but sent 0-based, so antenna 1 becomes 0x00 and antenna 8 becomes 0x07.
   */
  fun selectAntenna(antNumber: Int): AntennaCommand {
    return sendCommandWithData(0x74.toByte(), byteArrayOf((antNumber - 1).toByte()))
  }
  fun queryFrequencyRegion(): AntennaCommand {
    return sendCommand(0x79.toByte())
  }
  fun setRegion(region: Byte, start: Byte, end: Byte): AntennaCommand {
    return sendCommandWithData(0x78.toByte(), byteArrayOf(region, start, end))
  }
  /**
   * Shares code 0x78 with setRegion, but the data starts with the fixed byte 0x04, followed by
   * interval, quantity and start packed into 3 bytes in the order HexConverter.longToBytes returns
   * them.
   */
  fun setCustomFrequency(interval: Byte, quantity: Byte, start: Long): AntennaCommand {
    val startBts = HexConverter.longToBytes(start, 3)
    val data = byteArrayOf(
      0x04, interval, quantity,
      startBts[0],
      startBts[1],
      startBts[2])
    return sendCommandWithData(0x78.toByte(), data)
  }
  fun setBeeperMode(mode: Byte): AntennaCommand {
    return sendCommandWithData(0x7A.toByte(), byteArrayOf(mode))
  }
  fun queryAntennaDetector(): AntennaCommand {
    return sendCommand(0x63.toByte())
  }
  fun setAntennaDetector(threshold: Int): AntennaCommand {
    return sendCommandWithData(0x62.toByte(), byteArrayOf(threshold.toByte()))
  }
  fun measureReturnLoss(): AntennaCommand {
    return sendCommandWithData(0x7E.toByte(), byteArrayOf(0x21)) // 0x21
  }
  fun setGpio(gpio: Byte, high: Boolean): AntennaCommand {
    // The GPIO state is sent as 1 for high and 0 for low, after the gpio byte.
    val value = if (high) 1 else 0
    return sendCommandWithData(0x61.toByte(), byteArrayOf(gpio, value.toByte()))
  }
  fun queryVersion(): AntennaCommand {
    return sendCommand(0x72.toByte())
  }
  /**
   * The data is 0x00, the EPC length, then the EPC itself; a 12-byte EPC gives 14 bytes starting
   * 0x00, 0x0C. clearSelect uses the same code with 0x01, 0x00 instead.
   */
  fun selectEpc(epcBts: ByteArray): AntennaCommand {
    val data = ByteArray(epcBts.size + 2)
    data[0] = 0x00
    data[1] = epcBts.size.toByte()
    System.arraycopy(epcBts, 0, data, 2, epcBts.size)
    return sendCommandWithData(0x85.toByte(), data)
  }
  fun clearSelect(): AntennaCommand {
    return sendCommandWithData(0x85.toByte(), byteArrayOf(0x01, 0x00))
  }
  fun queryAccessEpcMatch(): AntennaCommand {
    return sendCommand(0x86.toByte())
  }
  fun queryFastTid(): AntennaCommand{
    return sendCommand(0x8E.toByte())
  }
  fun queryGpio(): AntennaCommand {
    return sendCommand(0x60.toByte())
  }
}
