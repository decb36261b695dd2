package kr.prinevia.keenhear.dsp

/** 출력 감지 결과와 그 근거. */
data class OutputDetection(
    val kind: OutputClass,
    /** 감지 결과가 확실한가. */
    val certain: Boolean,
    val transport: String,
    val deviceName: String,
    val multiSpeaker: Boolean = false,
)
