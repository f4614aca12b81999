/*
 * Holds the fixed Russian-language content of a step-by-step tutorial on the "absence of sales"
 * module. It has five string constants for the header and the navigation buttons, plus a top-level
 * list of twelve InstructionLesson values running from the welcome lesson to the completion
 * lesson. Each lesson pairs a title, a glyph character and a start/end colour pair with an ordered
 * list of InstructionBlock values (text, sections, bullets, spacers, explanations, options,
 * gestures, highlights, tips and store entries). The code has no logic, so list position alone
 * fixes lesson order and block order inside each lesson. Only the last lesson sets
 * completionSubtitle, and only the third and eleventh lessons refer to InstructionStore values.
 */
package com.bravilia.aa.nativeapp

/**
 * Header title text, meaning "Instruction". As a const val it is a compile-time constant, and
 * Kotlin inlines it at every use site. Any module that reads it therefore has to be recompiled to
 * pick up a changed value. A const val must be a primitive or String literal, so it cannot be
 * built from runtime data such as a locale lookup.
 */
const val INSTRUCTION_TITLE = "Инструкция"

/**
 * Subtitle text, meaning "Absence of sales". The same module name appears in the welcome lesson's
 * opening text, in the navigation lesson's steps and highlight, and in the completion subtitle ("с
 * отсутствием продаж"). Renaming the module here without editing those strings would leave the
 * tutorial inconsistent.
 */
const val INSTRUCTION_SUBTITLE = "Отсутствие продаж"

/**
 * Forward button text, meaning "Next". It is a compile-time constant like the others, so it is
 * inlined at its use sites. None of the twelve lessons carries its own button text, so this string
 * is the only forward label defined here.
 */
const val INSTRUCTION_NEXT = "Далее"

/**
 * Backward button text, meaning "Back". This string is declared separately from INSTRUCTION_NEXT,
 * so changing one label never changes the other. The lesson data holds no per-lesson back-button
 * text.
 */
const val INSTRUCTION_PREVIOUS = "Назад"

/**
 * Closing button text, meaning "Finish". It is a separate constant from INSTRUCTION_NEXT, so the
 * closing action can carry different wording from the forward step. The last entry of
 * instructionLessons is the completion lesson, the only one that sets completionSubtitle.
 */
const val INSTRUCTION_FINISH = "Завершить"

/*
 * Уроки обучения по модулю «Отсутствие продаж».
 * Цвета заданы как RGB без альфа-канала.
 */
val instructionLessons: List<InstructionLesson> = listOf(
    InstructionLesson(
        title = "Добро пожаловать",
        glyph = '\uF3E8',
        start = 0x6366F1,
        end = 0x8B5CF6,
        blocks = listOf(
            InstructionBlock.Text("Интерактивное обучение по модулю «Отсутствие продаж». Вы будете работать на реальных экранах приложения с тестовыми данными."),
            InstructionBlock.Space(20),
            InstructionBlock.Feature(
                glyph = '\uF8B5',
                text = "3 тестовых магазина с товарами"
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Feature(
                glyph = '\uF5C6',
                text = "Заполненная история продаж за 12 месяцев"
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Feature(
                glyph = '\uF6AB',
                text = "Работа на реальных экранах приложения"
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Feature(
                glyph = '\uF7D0',
                text = "Безопасно — данные удаляются после обучения"
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Feature(
                glyph = '\uF4BE',
                text = "Занимает 5–7 минут"
            ),
            InstructionBlock.Space(16),
            InstructionBlock.Highlight(
                text = "Тестовые магазины: «ТЦ Центральный» (частично проверен), «Мини-маркет Северный» (для практики), «Супермаркет Южный» (почти готов)."
            )
        )
    ),
    InstructionLesson(
        title = "Навигация в раздел",
        glyph = '\uF511',
        start = 0x3B82F6,
        end = 0x2563EB,
        blocks = listOf(
            InstructionBlock.Text("В рабочем режиме путь к списку товаров без продаж:"),
            InstructionBlock.Space(16),
            InstructionBlock.Navigation(
                number = "1",
                title = "Главная",
                subtitle = "Нажмите кнопку «Аналитика» с иконкой графика"
            ),
            InstructionBlock.Divider,
            InstructionBlock.Navigation(
                number = "2",
                title = "Аналитика",
                subtitle = "Найдите блок «Отсутствие продаж» с красной иконкой"
            ),
            InstructionBlock.Divider,
            InstructionBlock.Navigation(
                number = "3",
                title = "Выбор магазина",
                subtitle = "Выберите магазин из списка доступных"
            ),
            InstructionBlock.Divider,
            InstructionBlock.Navigation(
                number = "4",
                title = "Список товаров",
                subtitle = "Товары отсортированы по важности (ССР)"
            ),
            InstructionBlock.Space(20),
            InstructionBlock.Highlight(
                text = "В обучении магазин открывается напрямую по кнопке. В рабочем режиме путь всегда через Главную → Аналитика → Отсутствие продаж."
            )
        )
    ),
    InstructionLesson(
        title = "Экран списка",
        glyph = '\uF6E9',
        start = 0xF59E0B,
        end = 0xD97706,
        blocks = listOf(
            InstructionBlock.Section("Хлебные крошки (навигация)"),
            InstructionBlock.Text("Вверху экрана: «Аналитика > ОП» или название магазина. Подзаголовок показывает: «N позиций» — общее количество товаров, и «M сверху» — если есть заблокированные другими пользователями."),
            InstructionBlock.Section("4 кнопки фильтров"),
            InstructionBlock.Explanation(
                glyph = '\uF425',
                color = 0xEF4444,
                title = "Витрина (красный)",
                detail = "Товары, где витрина ещё не проверена. Цифра = количество."
            ),
            InstructionBlock.Explanation(
                glyph = '\uF48D',
                color = 0xF97316,
                title = "Ценник (оранжевый)",
                detail = "Товары без проверенного ценника. Цифра = количество."
            ),
            InstructionBlock.Explanation(
                glyph = '\uF5C2',
                color = 0x8B5CF6,
                title = "Заявка (фиолетовый)",
                detail = "Товары с оформленной заявкой на склад. Цифра = количество."
            ),
            InstructionBlock.Explanation(
                glyph = '\uF3F6',
                color = 0x3B82F6,
                title = "Фото (синий)",
                detail = "Товары без прикреплённой фотографии. Цифра = количество."
            ),
            InstructionBlock.Text("Нажмите на фильтр для включения, повторно — для отключения. Одновременно работает только один фильтр."),
            InstructionBlock.Section("Сортировка"),
            InstructionBlock.Text("Список отсортирован по ССР (средне-суточная реализация) по убыванию. Сверху — товары с наибольшим ССР, они самые важные и требуют внимания в первую очередь."),
            InstructionBlock.Space(16),
            InstructionBlock.OpenStore(
                label = "Открыть «ТЦ Центральный»",
                store = InstructionStore.Central,
                start = 0xF59E0B,
                end = 0xD97706
            )
        )
    ),
    InstructionLesson(
        title = "Карточка товара",
        glyph = '\uF7BE',
        start = 0x8B5CF6,
        end = 0x7C3AED,
        blocks = listOf(
            InstructionBlock.Text("Каждая карточка в списке отображает полную информацию о товаре:"),
            InstructionBlock.Section("Основная информация"),
            InstructionBlock.Bullet("Название товара — до 2 строк, жирным шрифтом"),
            InstructionBlock.Space(6),
            InstructionBlock.Bullet("А: артикул — внутренний код товара"),
            InstructionBlock.Space(6),
            InstructionBlock.Bullet("Ш: штрихкод — код с упаковки для сканирования"),
            InstructionBlock.Section("Остаток и цена"),
            InstructionBlock.Explanation(
                glyph = '\uF61A',
                color = 0x6B7280,
                title = "Остаток",
                detail = "Количество товара на складе магазина (например «12 шт»). Если 0 — товар закончился."
            ),
            InstructionBlock.Explanation(
                glyph = '\uF8EA',
                color = 0x3B82F6,
                title = "Цена",
                detail = "Текущая цена продажи (синим цветом). Если разница с предыдущей ценой значительная — показан delta."
            ),
            InstructionBlock.Section("Аналитика"),
            InstructionBlock.Explanation(
                glyph = '\uF8B8',
                color = 0xF59E0B,
                title = "ССР",
                detail = "Средне-суточная реализация. Показывает сколько единиц товара продаётся в среднем за день. Чем выше — тем товар важнее."
            ),
            InstructionBlock.Explanation(
                glyph = '\uF61B',
                color = 0x6B7280,
                title = "Последний приход",
                detail = "Количество в последней поставке и дата прихода."
            ),
            InstructionBlock.Explanation(
                glyph = '\uF47E',
                color = 0x22C55E,
                title = "Проверил",
                detail = "ФИО сотрудника, который проверял товар, и дата/время проверки. Отображается только для проверенных товаров."
            ),
            InstructionBlock.Space(12),
            InstructionBlock.Highlight(
                text = "Пример: «ССР: 15.5» означает, что в среднем продаётся 15–16 штук в день. Товар важный — проверяйте в первую очередь!"
            )
        )
    ),
    InstructionLesson(
        title = "Индикаторы статуса",
        glyph = '\uF5EF',
        start = 0x10B981,
        end = 0x059669,
        blocks = listOf(
            InstructionBlock.Text("Справа на каждой карточке — вертикальная колонка иконок. Они показывают текущий статус верификации товара:"),
            InstructionBlock.Section("Витрина"),
            InstructionBlock.Explanation(
                glyph = '\uF424',
                color = 0x22C55E,
                title = "Виден (зелёный)",
                detail = "Товар на видном месте на витрине"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF8E7',
                color = 0x3B82F6,
                title = "Замиксован (синий)",
                detail = "Товар есть, но перекрыт другими"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF662',
                color = 0xF97316,
                title = "Не виден (оранжевый)",
                detail = "Товар спрятан, снизу или сзади"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF405',
                color = 0xEF4444,
                title = "Отсутствует (красный)",
                detail = "Товара нет на витрине совсем"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF424',
                color = 0x9E9E9E,
                title = "Серый",
                detail = "Витрина ещё не проверена"
            ),
            InstructionBlock.Section("Ценник"),
            InstructionBlock.Explanation(
                glyph = '\uF3FE',
                color = 0x22C55E,
                title = "Верный (зелёный)",
                detail = "Ценник есть, цена верная"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF405',
                color = 0xEF4444,
                title = "Неверный (красный)",
                detail = "Ценника нет или цена неправильная"
            ),
            InstructionBlock.Text("Бейдж на ценнике (М/С/Ц/П) — тип ценника для печати: Мини, Стандартный, Ценовой, Плушка."),
            InstructionBlock.Section("Наличие и Фото"),
            InstructionBlock.Explanation(
                glyph = '\uF5C4',
                color = 0x22C55E,
                title = "Есть (зелёный)",
                detail = "Товар есть в наличии"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF5C0',
                color = 0xEF4444,
                title = "Отсутствует (красный)",
                detail = "Товара нет. Оранжевый бейдж = количество заявки"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF3F6',
                color = 0x22C55E,
                title = "Фото (зелёный)",
                detail = "Фотография прикреплена"
            ),
            InstructionBlock.Explanation(
                glyph = '\uF3F5',
                color = 0x9E9E9E,
                title = "Фото (серый)",
                detail = "Фотография не прикреплена"
            )
        )
    ),
    InstructionLesson(
        title = "Жесты и блокировка",
        glyph = '\uF6AC',
        start = 0xEC4899,
        end = 0xDB2777,
        blocks = listOf(
            InstructionBlock.Section("Жесты по карточке"),
            InstructionBlock.Gesture(
                label = "← Свайп влево",
                color = 0x22C55E,
                detail = "Зелёный эффект тумана. Открывает подробную карточку товара (просмотр без верификации). Порог: ~80 пикселей."
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Gesture(
                label = "→ Свайп вправо",
                color = 0x8B5CF6,
                detail = "Фиолетовый эффект тумана. Переход к поиску по подгруппе товара (если подгруппа указана)."
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Gesture(
                label = "\uD83D\uDC46 Нажатие",
                color = 0xF59E0B,
                detail = "Открывает экран верификации — блок проверки витрины, ценника, наличия и фото."
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Gesture(
                label = "↓ Потянуть вниз",
                color = 0x3B82F6,
                detail = "Pull-to-refresh: обновляет данные с сервера. Повторно загружает список товаров."
            ),
            InstructionBlock.Section("Блокировка товара"),
            InstructionBlock.Text("Когда вы открываете товар для верификации, он автоматически блокируется — другие пользователи видят:"),
            InstructionBlock.Space(8),
            InstructionBlock.Bullet("Красная иконка замка на карточке"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Надпись «Товар в работе» и ваше имя"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Карточка становится серой и неактивной"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("При нажатии — всплывающее окно «Товар заблокирован»"),
            InstructionBlock.Space(8),
            InstructionBlock.Text("Заблокированные карточки собираются в отдельный блок вверху списка (до 200px высотой)."),
            InstructionBlock.Space(12),
            InstructionBlock.Highlight(
                text = "Блокировка предотвращает одновременную проверку одного товара двумя сотрудниками. Блокировка снимается автоматически при выходе."
            )
        )
    ),
    InstructionLesson(
        title = "Верификация: Витрина",
        glyph = '\uF425',
        start = 0xEF4444,
        end = 0xDC2626,
        blocks = listOf(
            InstructionBlock.Text("Первый и главный шаг верификации — проверка витрины. Определите, где находится товар:"),
            InstructionBlock.Space(14),
            InstructionBlock.Option(
                glyph = '\uF424',
                color = 0x22C55E,
                title = "Виден",
                detail = "Товар на видном месте, покупатель легко его найдёт. Товар стоит фронтально, этикетка видна."
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Option(
                glyph = '\uF8E7',
                color = 0x3B82F6,
                title = "Замиксован",
                detail = "Товар есть на витрине, но перекрыт другими товарами. Стоит за другими или этикетка не видна."
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Option(
                glyph = '\uF662',
                color = 0xF97316,
                title = "Не виден",
                detail = "Товар на витрине, но его не видно — задвинут назад, стоит внизу или на верхней полке за другими товарами."
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Option(
                glyph = '\uF405',
                color = 0xEF4444,
                title = "Отсутствует",
                detail = "Товара нет на витрине вообще. Пустое место или занято другим товаром. Открывается дополнительный блок «Наличие»."
            ),
            InstructionBlock.Space(16),
            InstructionBlock.Highlight(
                text = "Если витрина ≠ «Отсутствует» (товар найден) — фотография становится ОБЯЗАТЕЛЬНОЙ. Если «Отсутствует» — открывается блок «Наличие» для проверки склада."
            )
        )
    ),
    InstructionLesson(
        title = "Ценник и Наличие",
        glyph = '\uF48D',
        start = 0xF97316,
        end = 0xEA580C,
        blocks = listOf(
            InstructionBlock.Section("Ценник — 2 варианта"),
            InstructionBlock.Option(
                glyph = '\uF3FE',
                color = 0x22C55E,
                title = "Верный",
                detail = "Ценник есть, цена совпадает с базой. Отображается текущая цена для сравнения."
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Option(
                glyph = '\uF405',
                color = 0xEF4444,
                title = "Отсутствует/неверный",
                detail = "Ценника нет совсем, или цена на ценнике не совпадает с базой."
            ),
            InstructionBlock.Space(10),
            InstructionBlock.Text("При сохранении с ценником «Отсутствует» появится диалог выбора типа ценника для печати:"),
            InstructionBlock.Space(6),
            InstructionBlock.Bullet("М — мини-формат (маленький ценник)"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("С — стандартный формат (обычный ценник)"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Ц — ценовой/скидочный (со скидкой)"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("П — плушка (специальный формат)"),
            InstructionBlock.Section("Наличие — только при «Витрина = Отсутствует»"),
            InstructionBlock.Text("Блок «Наличие» появляется, когда товара нет на витрине. Проверьте склад:"),
            InstructionBlock.Space(8),
            InstructionBlock.Option(
                glyph = '\uF5C4',
                color = 0x22C55E,
                title = "Есть",
                detail = "Товар нашёлся на складе — нужно выставить на витрину."
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Option(
                glyph = '\uF5C0',
                color = 0xEF4444,
                title = "Отсутствует",
                detail = "Товара нет ни на витрине, ни на складе."
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Option(
                glyph = '\uF728',
                color = 0x8B5CF6,
                title = "Указать количество",
                detail = "Открывается поле ввода для указания точного количества на складе."
            ),
            InstructionBlock.Space(12),
            InstructionBlock.Highlight(
                text = "Блок «Наличие» виден только при витрина = «Отсутствует». Если товар найден на витрине — проверять наличие не нужно."
            )
        )
    ),
    InstructionLesson(
        title = "Заявка, Фото, Исключение",
        glyph = '\uF3F6',
        start = 0x3B82F6,
        end = 0x2563EB,
        blocks = listOf(
            InstructionBlock.Section("Заявка на склад"),
            InstructionBlock.Explanation(
                glyph = '\uF5C1',
                color = 0xF97316,
                title = "Оформить заявку",
                detail = "Диалог с числовым вводом. Укажите количество товара для заказа. Проверка: заявка не может превышать доступный остаток."
            ),
            InstructionBlock.Section("Фотография витрины"),
            InstructionBlock.Explanation(
                glyph = '\uF3F6',
                color = 0x3B82F6,
                title = "Сделать фото",
                detail = "Открывает камеру. В фото автоматически записываются EXIF-данные (GPS, время). На фото добавляется водяной знак: ФИО сотрудника и дата/время съёмки."
            ),
            InstructionBlock.Space(6),
            InstructionBlock.Bullet("Фото ОБЯЗАТЕЛЬНО, если витрина ≠ «Отсутствует»"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Можно просмотреть сделанное фото"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Можно заменить — откроется камера повторно"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Можно удалить — фото будет убрано"),
            InstructionBlock.Section("Исключить до даты"),
            InstructionBlock.Explanation(
                glyph = '\uF5B1',
                color = 0x8B5CF6,
                title = "Исключить до",
                detail = "Временно убирает товар из списка ОП. Выбор даты: от сегодня до +365 дней. Товар сам вернётся в список после указанной даты."
            ),
            InstructionBlock.Space(12),
            InstructionBlock.Highlight(
                text = "Фото с водяным знаком — это доказательство проверки. Водяной знак нельзя убрать или подделать."
            )
        )
    ),
    InstructionLesson(
        title = "Сохранение и сброс",
        glyph = '\uF5CC',
        start = 0x22C55E,
        end = 0x16A34A,
        blocks = listOf(
            InstructionBlock.Section("Кнопка сохранения"),
            InstructionBlock.Bullet("Зелёная «Сохранить» — стандартное сохранение, когда все поля заполнены"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Оранжевая «Заказать на складе» — когда витрина = «Отсутствует» и наличие не указано"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Серая неактивная — не все обязательные поля заполнены"),
            InstructionBlock.Section("Обязательные поля"),
            InstructionBlock.Bullet("Витрина — всегда обязательна"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Ценник — всегда обязателен"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Фото — обязательно, если витрина ≠ «Отсутствует»"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Количество наличия — должно быть числом"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Заявка — не должна превышать остаток"),
            InstructionBlock.Section("Кнопка сброса"),
            InstructionBlock.Text("Красная кнопка «Сбросить» с иконкой корзины — обнуляет все заполненные поля верификации. Синхронизирует сброс с сервером (checked_at = null)."),
            InstructionBlock.Section("Статус синхронизации"),
            InstructionBlock.Bullet("Ожидание — данные ещё не отправлены"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Отправка — идёт синхронизация с сервером"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Успешно — данные сохранены на сервере"),
            InstructionBlock.Space(4),
            InstructionBlock.Bullet("Ошибка — сбой отправки, данные сохранены локально"),
            InstructionBlock.Space(12),
            InstructionBlock.Highlight(
                text = "Данные сохраняются локально и отправляются на сервер. Если нет интернета — отправка произойдёт при следующем подключении."
            )
        )
    ),
    InstructionLesson(
        title = "Практика",
        glyph = '\uF488',
        start = 0xF59E0B,
        end = 0xD97706,
        blocks = listOf(
            InstructionBlock.Text("Выберите тестовый магазин и попрактикуйтесь. Данные учебные — экспериментируйте свободно!"),
            InstructionBlock.Space(16),
            InstructionBlock.Store(
                store = InstructionStore.Central,
                subtitle = "5 товаров · часть проверена",
                start = 0x6366F1,
                end = 0x8B5CF6
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Store(
                store = InstructionStore.North,
                subtitle = "5 товаров · всё непроверено",
                start = 0xEF4444,
                end = 0xDC2626
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Store(
                store = InstructionStore.South,
                subtitle = "4 товара · разные состояния",
                start = 0x22C55E,
                end = 0x16A34A
            ),
            InstructionBlock.Space(16),
            InstructionBlock.Highlight(
                text = "Рекомендуем начать с «Мини-маркет Северный» — все товары непроверены, идеально для тренировки полного цикла."
            )
        )
    ),
    InstructionLesson(
        title = "Обучение завершено!",
        glyph = '\uF8C1',
        start = 0x22C55E,
        end = 0x16A34A,
        completionSubtitle = "Теперь вы знаете как работать\nс отсутствием продаж",
        blocks = listOf(
            InstructionBlock.Tip(
                glyph = '\uF366',
                text = "Начинайте сверху — товары с наибольшим ССР самые важные"
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Tip(
                glyph = '\uF425',
                text = "Оценивайте витрину честно — от этого зависит точность аналитики"
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Tip(
                glyph = '\uF3F6',
                text = "Фотографируйте витрину — это подтверждение проверки"
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Tip(
                glyph = '\uF5C2',
                text = "Оформляйте заявки — товар приедет быстрее"
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Tip(
                glyph = '\uF4C9',
                text = "Товар блокируется автоматически — коллеги не будут проверять дважды"
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Tip(
                glyph = '\uF6AB',
                text = "Свайп влево — быстрый просмотр, нажатие — верификация"
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Tip(
                glyph = '\uF49A',
                text = "Потяните список вниз для обновления данных"
            ),
            InstructionBlock.Space(8),
            InstructionBlock.Tip(
                glyph = '\uF48D',
                text = "При неверном ценнике — укажите тип для печати (М/С/Ц)"
            )
        )
    )
)
