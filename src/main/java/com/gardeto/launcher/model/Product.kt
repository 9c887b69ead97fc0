/*
 * Describes the launcher's products as immutable records and supplies a fixed, in-code catalog of
 * them plus a derived web address per product. Product holds display text, availability, a
 * category and an optional manifest address. sampleCatalog builds seven instances with named
 * arguments, and siteUrl computes a page address from any product's id. Nothing here loads data or
 * changes state: the list is built once as a top-level property and callers only read it.
 */
package com.gardeto.launcher.model

/**
 * As a plain data class, its equality, hashCode and copy cover every field, including the three
 * lists. Only the first six parameters are required. The rest have defaults, so catalog entries
 * name just what differs. The class does not link available to manifestUrl or unavailableLabel: an
 * unavailable product still carries a label, and an available one may omit a manifest.
 * unavailableLabel defaults to "In Development", which the catalog overrides with "Planned" for
 * TradeCraft and Skills. description, highlights and platforms default to empty, so consumers must
 * cope with blank text and empty lists.
 */
data class Product(
    val id: String,
    val name: String,
    val tagline: String,
    val available: Boolean,
    val letterMark: String,
    val category: GameCategory,
    val manifestUrl: String? = null,
    val unavailableLabel: String = "In Development",
    val description: String = "",
    val highlights: List<String> = emptyList(),
    val platforms: List<String> = emptyList(),
)

/**
 * Seven entries, kept in the order listed here. Each id is distinct within this list, so id can
 * serve as a lookup key, though nothing enforces that. TankX is the only entry with available set
 * to true and the only one given a manifestUrl; every other entry keeps the null default. Lore,
 * Fast Travel, Comms and Socials also keep the default "In Development" label. Categories used are
 * SLOW_TICK for TankX, FAST_TICK for Lore and TradeCraft, REAL_LIFE for Fast Travel and Skills,
 * and GAME_UTILITIES for Comms and Socials.
 */
val sampleCatalog = listOf(
    Product(
        id = "tankx",
        name = "TankX",
        tagline = "Real-time tank combat, built server-side.",
        available = true,
        letterMark = "TX",
        category = GameCategory.SLOW_TICK,
        manifestUrl = "https://dl.studio.example/tankx/latest.json",
        description = "TankX is top-down tank combat where every shell, every track mark, and every hit is decided by the server, not your machine. Matches run on a fixed tick, so what you see is what actually happened — no client-side guessing, no rubber-banding, no \"but I shot first.\" Line up the turret, commit to the shot, and live with it.",
        highlights = listOf(
            "Server-authoritative simulation — the server runs the match, clients only render it.",
            "Deterministic ticks — the same inputs always produce the same battle, on every platform.",
            "One account everywhere — your Tick Gaming profile follows you from desktop to web.",
        ),
        platforms = listOf("macOS", "Windows", "Linux", "Web"),
    ),
    Product(
        id = "lore",
        name = "Lore",
        tagline = "This story is about heroes, and you are not one of them.",
        available = false,
        letterMark = "L",
        category = GameCategory.FAST_TICK,
        description = "Lore is a fast-tick action RPG told from the wrong side of the legend. The heroes are already out there saving the world; you're the one living in it — scraping by, picking sides, and occasionally getting caught in the blast radius of someone else's destiny. The story moves whether you keep up or not.",
        highlights = listOf(
            "A world that doesn't wait — events resolve in real time around you.",
            "Side with heroes, villains, or nobody; the story bends either way.",
            "Built on the same account and profile as every Tick Gaming product.",
        ),
        platforms = listOf("macOS", "Windows", "Linux"),
    ),
    Product(
        id = "tradecraft",
        name = "TradeCraft",
        tagline = "Fight. Gather. Craft. Trade. Repeat.",
        available = false,
        letterMark = "TC",
        category = GameCategory.FAST_TICK,
        unavailableLabel = "Planned",
        description = "TradeCraft is a loop you won't want to leave: clear a zone, gather what it drops, craft something better, and sell what you don't need to players who do. The economy is player-driven end to end — prices move because people moved them.",
        highlights = listOf(
            "A player-run market — every price is set by someone who played today.",
            "Crafting trees deep enough to specialize in, shallow enough to start in minutes.",
            "Drop in for a single loop or stay for the whole supply chain.",
        ),
        platforms = listOf("macOS", "Windows", "Linux", "iOS", "Android"),
    ),
    Product(
        id = "fast-travel",
        name = "Fast Travel",
        tagline = "The fastest route, in your pocket.",
        available = false,
        letterMark = "FT",
        category = GameCategory.REAL_LIFE,
        description = "Fast Travel runs on the only tick rate that can't be tuned: real life. It finds the fastest way between where you are and where you're going, then keeps finding it as the world changes around you — detours, delays, and the shortcut only locals know.",
        highlights = listOf(
            "Live rerouting — the route updates as conditions do, not after you've missed the turn.",
            "Built for the pocket: glanceable, offline-tolerant, battery-aware.",
            "Your Tick Gaming account syncs saved places across every device.",
        ),
        platforms = listOf("iOS", "Android"),
    ),
    Product(
        id = "skills",
        name = "Skills",
        tagline = "Level up the character you never log out of.",
        available = false,
        letterMark = "SK",
        category = GameCategory.REAL_LIFE,
        unavailableLabel = "Planned",
        description = "Skills treats real life the way a game treats a character sheet: pick something worth getting better at and actually train it. Hiking, running, and walking routes near you; where the fish are biting this week; guided tutorials for Unity, for working with AI, and for whatever you want to be able to do next. Every session you log is progress on a skill you keep after you close the app.",
        highlights = listOf(
            "Train a skill, not a streak — hiking, running, fishing, Unity, AI, and more.",
            "Guides that know where you are: routes, spots, and conditions near you.",
            "Progress that follows your Tick Gaming account across every device.",
        ),
        platforms = listOf("macOS", "Windows", "iOS", "Android", "Web"),
    ),
    Product(
        id = "comms",
        name = "Comms",
        tagline = "For all your communication needs.",
        available = false,
        letterMark = "C",
        category = GameCategory.GAME_UTILITIES,
        description = "Comms is the voice and text layer for every Tick Gaming product — one place to talk to your squad before, during, and after a match, without alt-tabbing to something else. It knows who you're playing with because it's tied to the same account.",
        highlights = listOf(
            "Low-latency voice tuned for fast-tick play.",
            "Match-aware channels — your lobby becomes your call, automatically.",
            "Runs beside any Tick Gaming product, not inside one.",
        ),
        platforms = listOf("macOS", "Windows", "Linux", "Web"),
    ),
    Product(
        id = "socials",
        name = "Socials",
        tagline = "Friends, family, teammates, guildmates. All in one place.",
        available = false,
        letterMark = "S",
        category = GameCategory.GAME_UTILITIES,
        description = "Socials is the friends list that follows you across every Tick Gaming product. See who's online and what they're playing, group up, and keep your guild in one place instead of a different one per game.",
        highlights = listOf(
            "One friends list, every product — add someone once, play together anywhere.",
            "Presence that's actually accurate: online, in a match, or away.",
            "Guilds and groups that persist across games.",
        ),
        platforms = listOf("macOS", "Windows", "Linux", "Web"),
    ),
)

/**
 * Extension property recomputed on every read by appending id to a fixed base path. It needs no
 * stored field and works for any Product, not only catalog entries. For example, id "fast-travel"
 * yields the base path followed by /products/fast-travel. The id is inserted as-is with no
 * encoding, so it must stay URL-safe, as every catalog id here is.
 */
val Product.siteUrl: String get() = "https://studio.example/products/$id"
