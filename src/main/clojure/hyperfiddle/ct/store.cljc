;; Implements the Store comonad as a deftype that holds a raw focus function, a run-once wrapper of
;; that function, and a position. extract goes through the wrapper, and it is only ever called with
;; the Store's own position. peek, seek and experiment go through the raw function, so they can
;; reach any position. Every Store that is built (by store, fmap, duplicate or seek) gets its own
;; fresh run-once wrapper, so no cache is shared between instances. The public functions dispatch
;; through the ComonadStore and ComonadStoreSeek protocols. Types that lack seek support fall back
;; to the Haskell defaults built on duplicate. The three law predicates rely on Store equality.
(ns ^{:doc "Store comonad \u2014 a cursor into a virtual structure.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store.html

  A Store pairs a focus function `(s \u2192 a)` with a position `s`:
    Store s a \u2245 (s \u2192 a, s)
  The focus function maps any position to a value; the position marks where
  we are currently looking. This is the comonadic equivalent of a Lens.

  \u2500\u2500 Connection to Lens \u2500\u2500
  A Lens is a getter + setter: `(s \u2192 a, s \u2192 a \u2192 s)`.
  A Store captures the same idea at the type level:
    extract    = get the value at the current position (getter)
    seek       = move to a different position (setter)
    experiment = explore multiple positions at once (multi-get)
  This is not a metaphor \u2014 `type Lens' s a = forall f. Functor f =>
  (a \u2192 f a) \u2192 s \u2192 f s` is exactly the shape of `Store s a \u2192 Store s a`.

  \u2500\u2500 ComonadStore class \u2500\u2500
  Minimal complete definition: pos + peek.
  Derived operations (public functions, not protocol methods):
    pos        :: w a \u2192 s              Read the cursor position
    peek       :: s \u2192 w a \u2192 a          Read at an absolute position
    peeks      :: (s \u2192 s) \u2192 w a \u2192 a    Read at a derived position
    seek       :: s \u2192 w a \u2192 w a        Move to absolute position (overridable)
    seeks      :: (s \u2192 s) \u2192 w a \u2192 w a  Move by a function (overridable)
    experiment :: Functor f => (s \u2192 f s) \u2192 w a \u2192 f a  Multi-position query

  \u2500\u2500 Lens laws \u2500\u2500
  These are the ComonadStore-specific laws (distinct from the 7 Comonad laws).
  They capture the get/set contract:

  ;; Get-put \u2014 seeking to where you already are is identity
  (= (seek (pos w) w) w)

  ;; Put-get \u2014 after seeking, position is what you set
  (= (pos (seek s w)) s)

  ;; Put-put \u2014 last seek wins
  (= (seek s1 (seek s2 w)) (seek s1 w))

  \u2500\u2500 Implementation detail: run-once caching \u2500\u2500
  The focus function is pure and always called with the same stored position
  (within a given Store instance). Changing the position creates a new Store.
  So we cache the result of `(accessor position)` via `run-once` \u2014 repeated
  extract on the same instance is O(1). The `cached-accessor` field is an
  implementation-private optimization with no Haskell analog; the abstract
  Store is `(s \u2192 a, s)`.

  INVARIANT: cached-accessor must only ever be called with `position`. run-once
  ignores its argument after the first call \u2014 calling it with a different
  position silently returns the stale cached result. This invariant is enforced
  by deftype (fields are private, no keyword access) and by the fact that only
  the protocol methods call cached-accessor.

  \u2500\u2500 Instance catalog \u2500\u2500
  Defined here:   Store
  Consumer:       HFQLT (interpreter.cljc) uses Store as its underlying comonad

  \u2500\u2500 Not implemented \u2500\u2500
  StoreT transformer (Haskell: data StoreT s w a = StoreT (w (s \u2192 a)) s):
    No consumer in the codebase. Would require ComonadTrans infrastructure.

  Applicative instance (needs Monoid s constraint):
    pure would need a default position from mempty \u2014 requires the position
    type to be a Monoid, which Store does not constrain.

  ComonadApply instance (needs Semigroup s constraint):
    <@> merges two Stores' positions via <> (Semigroup). Useful for zippers
    and pointwise combination, but no consumer exists.

  kfix (Foner's comonadic fixed point, requires ComonadApply):
    kfix :: ComonadApply w => w (w a \u2192 a) \u2192 w a
    Like wfix but produces the entire comonadic context, not just the focused
    value. Requires <@> (ComonadApply), which Store doesn't implement.

  lowerPos, lowerPeek, lowerExperiment (transformer lifting helpers):
    Compose pos/peek/experiment with lower to reach through transformer layers.
    No StoreT to lift into.

  \u2500\u2500 Strict-language note \u2500\u2500
  Haskell's seek/seeks/peeks use lazy pattern matches (~(StoreT f s)),
  allowing (seek 5 undefined) to produce a valid StoreT. In Clojure, all
  Store operations eagerly access fields \u2014 (seek 5 nil) throws NPE. This is
  inherent to strict evaluation, not a bug."}
  hyperfiddle.ct.store
  (:refer-clojure :exclude [peek -peek extend])
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.comonad :refer [Comonad extend extract duplicate left-identity-law right-identity-law associativity-law extract-duplicate-law fmap-extract-duplicate-law duplicate-duplicate-law fmap-extend-law wfix]]
            [hyperfiddle.ct.function :refer [run-once]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass! curry]]
            [hyperfiddle.ct.pair :refer [&&&]]
            [hyperfiddle.rcf :refer [tests]]))

(defprotocol ComonadStore
  "ComonadStore — the Store comonad typeclass.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store-Class.html#t:ComonadStore

  Haskell: class Comonad w => ComonadStore s w | w -> s
  The functional dependency `| w -> s` means the comonad determines the position
  type. In Clojure this is implicit — Store's s is whatever you pass.

  Minimal complete definition: -pos + -peek.
  Derived operations (peeks, experiment) are public functions.
  seek/seeks are overridable via the optional ComonadStoreSeek protocol."
  ;; Store answers this with its position field directly; no accessor call is made.
  (-pos  [Wa]   "pos :: w a → s. Read the current position (cursor).")
  ;; Store calls its raw accessor here, so the run-once cache is neither read nor filled.
  (-peek [Wa s] "peek :: s → w a → a. Read the value at an absolute position."))

;; seek and seeks test for this protocol with satisfies? on every call, and take the
;; duplicate-based path when it is absent.
(defprotocol ComonadStoreSeek
  "Optional: override for efficient seek/seeks.
  Default seek is `(peek s (duplicate wa))` — correct but allocates an intermediate
  duplicated Store. Store overrides with a direct constructor call (O(1)).
  Matching the pattern of FoldableFoldl, FoldableFoldr, etc."
  (-seek  [Wa s] "seek :: s → w a → w a. Move to an absolute position.")
  (-seeks [Wa f] "seeks :: (s → s) → w a → w a. Move by applying f to the current position."))

#?(:clj (ensure-superclass! ComonadStore Comonad))

;; Both raw-accessor and cached-accessor are kept because run-once is only valid for the single
;; stored position. The raw accessor serves peek, and it is also passed on to new Stores so that
;; their caches start out empty.
(deftype Store [raw-accessor cached-accessor position]
  Object
  #?(:clj  (toString [_]         (str "#" 'hyperfiddle.ct.store/Store "[" position "]"))
     :cljs (toString [_ writer _] (write-all writer "#" 'hyperfiddle.ct.store/Store "[" position "]")))
  #?@(:clj
      [(hashCode [_] (clojure.lang.Murmur3/mixCollHash (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.store/Store) (System/identityHashCode raw-accessor)) (hash position)))
       ;; Equality ignores cached-accessor. Two Stores count as the same when they share one raw
       ;; accessor object and have equal positions, which is what the lens-law predicates below
       ;; compare.
       (equals   [_ other]
         (and (instance? Store other)
              ;; This is reference identity, not value equality. Two Stores built from separately
              ;; created but identical functions are unequal, and fmap always creates a new
              ;; composed function. seek, by contrast, passes raw-accessor on unchanged, so (seek
              ;; (pos w) w) equals w.
              (identical? raw-accessor (.-raw-accessor ^Store other))
              (= position (.-position ^Store other))))])

  #?@(:cljs
      [IPrintWithWriter
       (-pr-writer [x writer opts] (.toString x writer opts))

       IEquiv
       (-equiv [_ other]
         (and (instance? Store other)
              (identical? raw-accessor (.-raw-accessor other))
              (= position (.-position other))))

       IHash
       ;; Hashing combines the hash of the accessor with the hash of the position. Stores that are
       ;; equal under -equiv share one accessor object and have equal positions, so they hash
       ;; alike.
       (-hash [_] (hash-combine (hash raw-accessor) (hash position)))])

  Functor
  ;; The mapped function runs after the raw accessor. Example: with raw accessor inc and position
  ;; 1, fmap str gives a Store whose extract is "2". The old cache is discarded because it holds a
  ;; value from before f was applied.
  (-fmap [_ f]
    ; newly composed accessor starts with a fresh cache
    (let [accessor (comp f raw-accessor)]
      (Store. accessor (run-once accessor) position)))

  Comonad
  ;; This is the only call of cached-accessor, and it always passes this Store's own position,
  ;; which keeps the run-once wrapper valid.
  (-extract   [_]   (cached-accessor position))
  ;; The outer accessor turns any position s into a Store that shares raw-accessor and sits at s.
  ;; So extract of the result rebuilds a Store equal to the original one, and peeking at s gives
  ;; the same Store that seek to s would give.
  (-duplicate [_]
    ; inner Store: same raw-accessor, fresh cache, positioned at current position
    (let [accessor #(Store. raw-accessor (run-once raw-accessor) %)]
      (Store. accessor (run-once accessor) position)))
  ;; Mapping k over duplicate means that the value at position s becomes k applied to the whole
  ;; Store positioned at s, not to a single value.
  (-extend    [this k] (fmap k (duplicate this)))

  ComonadStoreSeek
  ;; Applies f to the current position and delegates to -seek. Example: at position 3, seeks inc
  ;; moves to 4.
  (-seeks [this f] (-seek this (f position)))
  ;; Reuses the raw accessor and wraps it in a new run-once. The old cache belongs to the old
  ;; position, so it must not carry over to the new one.
  (-seek  [_ s]    (Store. raw-accessor (run-once raw-accessor) s))

  ComonadStore
  (-peek [_ s] (raw-accessor s))
  (-pos  [_]   position))

; print a Store through its toString
#?(:clj (defmethod print-method Store [v ^java.io.Writer w]
          ;; Printing uses toString, which shows only the position, so printing a Store never calls
          ;; its accessor.
          (.write w (.toString ^Store v))))

(defn store
  "Construct a Store comonad from a focus function and a position.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Trans-Store.html#v:store
  store :: (s → a) → s → Store s a
  The accessor is wrapped in run-once for per-instance caching.
  The accessor must be pure — run-once suppresses side effects after the first call."
  [accessor position]
  {:pre [(ifn? accessor)]}
  ;; The same function object becomes raw-accessor, and equality depends on that object's identity.
  ;; Any ifn? passes the precondition, so a map or keyword can also serve as the focus.
  (->Store accessor (run-once accessor) position))

(defn runStore
  "Destructure a Store into its focus function and position.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Trans-Store.html#v:runStore
  runStore :: Store s a → [(s → a), s]
  Dual of the store constructor. Returns [accessor, position]."
  [^Store w]
  ;; Returns the raw accessor, not the cached one. Applying store to the returned accessor and
  ;; position builds a Store equal to w, with a fresh cache.
  [(.-raw-accessor w) (.-position w)])

(defn pos
  "Read the current position (cursor) of the Store.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store-Class.html#v:pos
  pos :: ComonadStore s w => w a → s
  Dual of seek: pos reads the position, seek writes it."
  [wa] (-pos wa))

(defn peek
  "Read the value at an absolute position, without moving the cursor.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store-Class.html#v:peek
  peek :: ComonadStore s w => s → w a → a
  Uses the raw accessor — bypasses the per-instance cache because any position
  may be queried, not just the stored one.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [s...] [s wa])
   :curried  true}
  ;; Arguments are taken position first and passed to -peek in the reverse order, so that the
  ;; curried arity can fix the position ahead of time.
  ([s wa]  (-peek wa s))
  ;; When only s is given, the call is left to curry to finish once the Store argument arrives.
  ([s] (curry 2 peek s)))

(defn peeks
  "Read at a position derived from the current one.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store-Class.html#v:peeks
  peeks :: ComonadStore s w => (s → s) → w a → a
  Equivalent to peek (f (pos wa)) wa — compose f with pos, then peek.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f wa])
   :curried  true}
  ;; The value is read through peek, so it bypasses the cache. Example: with raw accessor #(* 10 %)
  ;; at position 2, peeks inc gives 30.
  ([f wa]  (peek (f (pos wa)) wa))
  ([f] (curry 2 peeks f)))

(defn seek
  "Move to an absolute position.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store-Class.html#v:seek
  seek :: ComonadStore s w => s → w a → w a
  Dual of pos: seek writes the position, pos reads it.
  Types implementing ComonadStoreSeek get a direct override (O(1) for Store).
  Default: peek s (duplicate wa) — correct but allocates an intermediate structure.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [s...] [s wa])
   :curried  true}
  ;; satisfies? is checked at run time on every call. Store always takes the first branch, which
  ;; builds one new Store directly.
  ([s wa]  (if (satisfies? ComonadStoreSeek wa)
             (-seek wa s)
             ;; Peeking into the duplicate returns the inner Store that was built for position s,
             ;; which is the moved Store.
             (peek s (duplicate wa))))         ; Haskell's default seek
  ([s] (curry 2 seek s)))

(defn seeks
  "Move to a position derived from the current one.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store-Class.html#v:seeks
  seeks :: ComonadStore s w => (s → s) → w a → w a
  Haskell default: peeks f . duplicate.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f wa])
   :curried  true}
  ([f wa]  (if (satisfies? ComonadStoreSeek wa)
             (-seeks wa f)
             ;; The duplicate keeps the original position, so peeks applies f to that position and
             ;; returns the inner Store found at the new position.
             (peeks f (duplicate wa))))        ; Haskell's default seeks: peeks f . duplicate
  ([f] (curry 2 seeks f)))

(defn experiment
  "Explore multiple positions at once via a Functor.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store-Class.html#v:experiment
  experiment :: (ComonadStore s w, Functor f) => (s → f s) → w a → f a
  Given a function mapping the current position to a functor of positions,
  peek at all of them. The functor shape determines the result shape.

  Examples:
    (experiment ->Identity wa)              = (->Identity (extract wa))
    (experiment (fn [s] [s (inc s)]) wa)  = [(peek s wa) (peek (inc s) wa)]
  Multi-position queries use functions returning multi-valued functors.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [s->fs...] [s->fs wa])
   :curried  true}
  ;; s->fs receives the current position and returns a functor of positions, and fmap replaces each
  ;; position with the value peeked there. Example: at position 3 with raw accessor inc, a function
  ;; returning [s (inc s)] gives [4 5] wherever vectors are a Functor.
  ([s->fs wa] (fmap (fn [s] (peek s wa)) (s->fs (pos wa))))
  ([s->fs]    (curry 2 experiment s->fs)))

; ── Lens laws ──────────────────────────────────────────────────────────────
; These are the ComonadStore-specific laws.
; Distinct from the 7 Comonad laws in comonad.cljc.

(defn get-put-law
  "seek (pos w) w = w. Seeking to the current position is identity.
  Lens analog: set (get s) s = s."
  [w] (= (seek (pos w) w) w))

;; For Store this holds because -seek stores s unchanged as the new position.
(defn put-get-law
  "pos (seek s w) = s. After seeking, the position is what you set.
  Lens analog: get (set a s) = a."
  [s w] (= (pos (seek s w)) s))

;; This law compares two Stores by reference identity of the accessor. Store's seek keeps the
;; accessor of w through both seeks, so the two sides share one accessor object and have equal
;; positions.
(defn put-put-law
  "seek s1 (seek s2 w) = seek s1 w. Last seek wins (idempotent set).
  Lens analog: set a' (set a s) = set a' s."
  [s1 s2 w] (= (seek s1 (seek s2 w)) (seek s1 w)))
