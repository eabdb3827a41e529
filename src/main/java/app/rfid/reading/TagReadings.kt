/*
 * Collects the reads of one tag per antenna. Construction records the first read, and addReading
 * merges later reads by antenna number. The getters sort a copy by descending RSSI to find the
 * strongest antenna.
 */
package app.rfid.reading

class TagReadings (var epc: String, rssi: Int, antNumber: Int){
    var readings: MutableList<AntennaRead> = mutableListOf()

    init {
        addReading(antNumber,rssi)
    }
    fun addReading(antNumber:Int,rssi:Int)
    {
        var read : AntennaRead?= readings.find { b -> b.antNumber== antNumber}
        if(read==null)
        {
            readings. add(AntennaRead(antNumber,rssi,1))
        }
        else
        {
            // A repeat antenna increases its count, and only a higher RSSI replaces the stored
            // one; reads of -60 then -50 on antenna 1 give count 2 and RSSI -50.
            read.readCount++
            if(read.rssi<rssi)
            {
                read.rssi = rssi
            }
        }

    }

    fun getSortedReadings(): List<AntennaRead> {
        var temp = readings.toMutableList()
        if (temp.size > 1) {
            temp.sortWith(RssiComparator())
        }
        return temp
    }


    // Orders readings by descending RSSI.
    class RssiComparator : Comparator<AntennaRead> {
        override fun compare(first: AntennaRead?, second: AntennaRead?): Int {
            return second!!.rssi.compareTo(first!!.rssi)
        }
    }

    fun getStrongestReading(): AntennaRead{
        return  getSortedReadings().first()
    }

    fun getStrongestAntNumber(): Int{
        return  getStrongestReading().antNumber
    }

}
