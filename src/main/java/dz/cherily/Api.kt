package dz.cherily

// عنوان الـ API الأساسي؛ الخاصية cherily.api توجّه التطبيق إلى خادم آخر (الاختبارات وأمر التشغيل)
object Api {
    val BASE: String get() = System.getProperty("cherily.api") ?: "https://www.shop.example/api/"
}
