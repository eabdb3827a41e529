package app.rfid.reading

/**
 * Read statistics of one antenna for a tag.
 */
    class AntennaRead (var antNumber: Int,var rssi: Int,readNumber: Int){
    /**
     *  Number of times this antenna has read the tag.
     */
        var readCount= readNumber

    }
