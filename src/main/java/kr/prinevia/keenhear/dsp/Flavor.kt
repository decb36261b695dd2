/*
 * Lists six flavors, each pairing a display string with a longer descriptive note string.
 */
package kr.prinevia.keenhear.dsp

enum class Flavor(val rawValue: String, val note: String) {
    BASS("베이스", "가상 베이스 — 작은 드라이버에서도 저음이 느껴지게"),
    VOCAL("보컬", "대사·보컬 명료도"),
    CRISP("선명", "익사이터 — 고음 배음을 더해 또렷하게"),
    PUNCH("펀치", "트랜지언트 — 타격감"),
    LOUD("라우드니스", "등청감 보정 — 작은 볼륨에서 저음·고음 보강"),
    COMP("컴프", "심야 컴프레서 — 큰 소리는 줄이고 작은 소리는 키움"),
}
