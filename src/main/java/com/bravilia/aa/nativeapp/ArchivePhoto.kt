package com.bravilia.aa.nativeapp

// Yandex Disk hosts.
val yandexDiskHosts = setOf("disk.yandex.ru", "disk.yandex.com", "disk.yandex.by", "disk.yandex.kz")

// Catalog photo upload paths, in full size or at thumbnail size.
val catalogPhotoPath = Regex("""/uploads/nosales_photos/(?:thumbs/)?[A-Za-z0-9_-][A-Za-z0-9_.-]*""")
