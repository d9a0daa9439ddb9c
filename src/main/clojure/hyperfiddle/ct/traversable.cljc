(ns ^{:doc "Traversable — structure-preserving effectful maps.
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html

   In Haskell: class (Functor t, Foldable t) => Traversable t where
     traverse  :: Applicative f => (a -> f b) -> t a -> f (t b)
     sequenceA :: Applicative f => t (f a)    -> f (t a)

   Traversable captures the ability to traverse a structure, applying an
   effectful function to each element while preserving the structure's shape.
   It is the most powerful of the Functor-Foldable-Traversable triad:
   - Functor gives structure-preserving pure maps (fmap)
   - Foldable gives structure-destroying summaries (foldMap)
   - Traversable gives structure-preserving effectful maps (traverse)

   Key insight: traverse and sequenceA are interdefinable:
     traverse f = sequenceA ∘ fmap f
     sequenceA  = traverse id

   Relationship to Functor:
   fmap is traverse where the effect is Identity:
     fmap f = runIdentity ∘ traverse (Identity ∘ f)
   Traversable subsumes Functor.

   Relationship to Foldable:
   foldMap can be derived from traverse via the Const functor:
     foldMap f = getConst ∘ traverse (Const ∘ f)
   Const's <*> accumulates via Semigroup, and its pure wraps mempty.
   Traversable subsumes Foldable. See foldMap-via-traverse below.

   Connection to optics:
   A Traversal optic IS (∀f. Applicative f ⇒ (a → f b) → s → f t),
   which is exactly traverse's signature. A Lens is the same shape but
   only requires Functor. Traversable is the foundation for Wandering.

   Context requirements:
   - Non-empty structures: NO context binding needed. traverse uses fmap
     for the seed and liftA2 for the rest — both dispatch on the actual
     Applicative values returned by a->fb.
   - Empty structures ([], Nothing, Left, Const): call (pure empty-t),
     which requires ap/*context* to be bound. Same pattern as Foldable's
     mempty for empty structures.
   - Convention: bind ap/*context* when the structure might be empty.

   Hash-ordered collections (maps, sets) and effect ordering:
   Clojure's hash maps and hash sets iterate in hash-dependent order, unlike
   Haskell's Data.Map/Data.Set which are key-ordered (Ord constraint).
   The Traversable laws still hold — iteration order is deterministic per
   instance, so both sides of every law equation agree. But the ORDER in
   which effects execute is unpredictable to the programmer.

   This is safe when a->fb is a pure transformation wrapped in an
   Applicative (Identity, Const, Maybe, Either) — order doesn't matter.
   It is UNSAFE when a->fb has side effects whose result depends on
   execution order (e.g., State, IO-like effects). For order-dependent
   effects, use sorted-map / sorted-set (key-ordered, deterministic) or
   convert to a seq first (traverse a->fb (seq my-map))."}
  hyperfiddle.ct.traversable
  (:refer-clojure :exclude [sequence for])
  (:require
    [hyperfiddle.ct.functor :refer [Functor fmap]]
    [hyperfiddle.ct.applicative :as ap :refer [Applicative fapply liftA2 pure]]
    [hyperfiddle.ct.foldable :as foldable :refer [Foldable foldMap toList]]
    [hyperfiddle.ct.const :refer [->Const getConst]]
    [hyperfiddle.ct.monoid :as monoid]
    [hyperfiddle.ct.either :refer [right left right? from-right Either]]
    [hyperfiddle.ct.maybe :refer [just nothing just? from-just]]
    [hyperfiddle.ct.function :refer [id]]
    [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass! curry]]
    [hyperfiddle.rcf :refer [tests]])
  (:import
    [hyperfiddle.ct.either Right Left]
    [hyperfiddle.ct.maybe Just Nothing]
    [hyperfiddle.ct.const Const]))

(defprotocol Traversable
  "https://hackage.haskell.org/package/base/docs/Data-Traversable.html
   Structures that can be traversed with effectful functions,
   preserving their shape."
  (-traverse [ta a->fb]
    "traverse :: (Traversable t, Applicative f) => (a -> f b) -> t a -> f (t b)
     Apply an effectful function to each element, threading the effects
     through the structure. The minimal complete definition for Traversable."))

#?(:clj (ensure-superclass! Traversable Functor Foldable))

;; Each arity delegates to the protocol, so adding a new structure only needs a -traverse
;; implementation.
(defn ^{:curried true} traverse
  "traverse :: (Traversable t, Applicative f) => (a -> f b) -> t a -> f (t b)
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html#v:traverse
   Apply an effectful function to each element, collecting results while
   preserving the structure's shape.

   For non-empty structures, no context binding is needed — the Applicative
   context is inferred from the return value of a->fb. For empty structures,
   ap/*context* must be bound (needed by pure to construct the empty result).

   Example — sequencing Eithers (no context needed, vector is non-empty):
     (traverse (fn [x] (if (even? x) (right x) (left x))) [2 4 6])
     ;=> (right [2 4 6])

   Example — empty vector (needs context):
     (ap/with-context Either (traverse right []))
     ;=> (right [])

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [a->fb...] [a->fb ta])}
  ([a->fb]
   ;; The one-argument arity closes over a->fb and returns a function awaiting the structure, so
   ;; (traverse f) can be passed to other higher-order functions such as traverse-map.
   (fn [ta] (traverse a->fb ta)))
  ([a->fb ta]
   ;; Arguments are swapped here because protocol dispatch needs the structure first.
   (-traverse ta a->fb)))

(defn sequenceA
  "sequenceA :: (Traversable t, Applicative f) => t (f a) -> f (t a)
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html#v:sequenceA
   Evaluate each action in the structure and collect the results.
   Equivalent to (traverse id).

   For non-empty structures, no context binding is needed.
   For empty structures, ap/*context* must be bound.

   Example — sequence a list of Eithers:
     (sequenceA [(right 1) (right 2) (right 3)])
     ;=> (right [1 2 3])

     (sequenceA [(right 1) (left :err) (right 3)])
     ;=> (left :err)"
  [tfa]
  ;; id returns each element unchanged, so every element must already be an Applicative value;
  ;; their shared type decides which liftA2 combines them.
  (traverse id tfa))

(defn ^{:curried true} for
  "for :: (Traversable t, Applicative f) => t a -> (a -> f b) -> f (t b)
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html#v:for
   Flipped traverse — structure first, function second.
   Shadows clojure.core/for — use clojure.core/for or alias if needed.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [ta...] [ta a->fb])}
  ([ta]
   (fn [a->fb] (for ta a->fb)))
  ([ta a->fb]
   ;; Same call as traverse with the arguments flipped. The one-argument arity fixes the structure
   ;; and waits for the function.
   (traverse a->fb ta)))

;; Binds the same function object as traverse, so both curried arities are available under this
;; name.
(def ^{:doc "mapM :: (Traversable t, Monad m) => (a -> m b) -> t a -> m (t b)
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html#v:mapM
   Alias for traverse (since AMP, every Monad is an Applicative)."}
  mapM traverse)

;; Binds the same function as sequenceA, so it takes only the one-argument form.
(def ^{:doc "sequence :: (Traversable t, Monad m) => t (m a) -> m (t a)
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html#v:sequence
   Alias for sequenceA (since AMP, every Monad is an Applicative)."}
  sequence sequenceA)

(defn ^{:curried true} foldMap-via-traverse
  "foldMap f = getConst ∘ traverse (Const ∘ f)
   Derive foldMap from traverse using the Const trick.

   Demonstrates the Traversable → Foldable bridge. In practice, prefer
   foldMap from foldable.cljc — it's more efficient (no Const wrappers).

   Requires monoid/*context* for empty structures (same as foldMap).

   Example:
     (monoid/with-context []
       (foldMap-via-traverse vector [1 2 3]))
     ;=> [1 2 3]  — same as (foldMap vector [1 2 3])

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [a->m...] [a->m ta])}
  ([a->m]
   (fn [ta] (foldMap-via-traverse a->m ta)))
  ([a->m ta]
   ;; traverse needs an Applicative context even though Const's effects are
   ;; discarded by getConst. Infer Const's context from Const itself.
   (binding [ap/*context* (ap/infer-applicative-context Const)
             ap/*context-value* Const]
     ;; Each element becomes a Const around a->m's monoid value. The accumulated Const is unwrapped
     ;; at the end. For vector on [1 2 3], Const [1], Const [2] and Const [3] combine into [1 2 3].
     (getConst (traverse (comp ->Const a->m) ta)))))

;;; ── Shared reduction for ordered collections ─────────────────────────

(defn- traverse-vec
  "Shared traverse reduction for ordered collections.
   Accumulates into f [b] via liftA2 conj. The caller composes the final
   type conversion via fmap (e.g. (fmap seq ...) for seqs).
   Requires a non-empty seq s.

   Note on strict evaluation: Clojure evaluates all arguments before calling
   a function, so (liftA2 conj acc (a->fb a)) evaluates (a->fb a) even when
   acc is already Left/Nothing. Traverse does not short-circuit EVALUATION —
   all elements are visited. Only the accumulated RESULT short-circuits.
   Haskell gets evaluation short-circuiting for free via laziness.
   A future FailFast protocol could enable reduced-based early exit."
  [a->fb s]
  ;; Trace with right on [2 4 6]: the seed is (right [2]), then (right [2 4]), then (right [2 4
  ;; 6]). If 4 gives (left 4), the accumulator stays (left 4), but a->fb is still called on 6.
  (reduce (fn [acc a] (liftA2 conj acc (a->fb a)))
    (fmap vector (a->fb (first s)))
    (rest s)))

;;; ── Traverse helpers ─────────────────────────────────────────────────

(defn- traverse-seq [ta a->fb]
  (if-let [s (seq ta)]
    ;; traverse-vec yields an f of vector; fmap seq turns it back into a seq. This never gives nil,
    ;; because the vector has at least one element.
    (fmap seq (traverse-vec a->fb s))
    (pure ())))

(defn- traverse-map [ta a->fb]
  ;; The empty check must come first because traverse-vec needs a non-empty seq.
  (if (empty? ta)
    (pure ta)
    ;; each entry is traversed as an AMapEntry, so a->fb sees only the values
    (fmap #(into ta %) (traverse-vec (traverse a->fb) (seq ta)))))

(defn- traverse-set [ta a->fb]
  (if (empty? ta)
    (pure ta)
    ;; set removes duplicates, so the result can be smaller than the input. For example, #{1 2}
    ;; traversed with (fn [_] (just 0)) gives (just #{0}).
    (fmap #(into (empty ta) %) (traverse-vec a->fb (seq ta)))))

;;; ── Extend Traversable to Clojure types ─────────────────────────────

(extend-protocol Traversable
  ;; Seqs → seq (Haskell [] — the canonical Traversable)
  clojure.lang.ISeq
  ;; Any seq reaches this path, including lazy seqs, which are realized completely by the
  ;; reduction.
  (-traverse [ta a->fb] (traverse-seq ta a->fb))

  clojure.lang.PersistentList$EmptyList
  ;; This class gets its own entry so the empty list does not fall through to the ISeq instance; it
  ;; also skips the seq check.
  (-traverse [_ta _a->fb]
    ;; Empty list → pure (). Requires ap/*context*.
    (pure ()))

  clojure.lang.Cons
  ;; A Cons always holds a first element, so there is no empty branch. It is handed straight to
  ;; traverse-vec, and fmap seq keeps the result a seq.
  (-traverse [ta a->fb] (fmap seq (traverse-vec a->fb ta)))

  ;; Vectors → vector
  clojure.lang.IPersistentVector
  (-traverse [ta a->fb]
    ;; For an empty vector, traverse-vec cannot be used because its seed needs a first element. For
    ;; a non-empty vector it already returns an f of vector, so no fmap conversion is needed.
    (if (== (count ta) 0)
      (pure [])
      (traverse-vec a->fb (seq ta))))

  ;; Maps → preserve key structure, traverse values.
  clojure.lang.IPersistentMap
  (-traverse [ta a->fb] (traverse-map ta a->fb))

  ;; Sets → traverse elements, collect into set
  clojure.lang.IPersistentSet
  (-traverse [ta a->fb] (traverse-set ta a->fb))

  clojure.lang.AMapEntry
  (-traverse [ta a->fb]
    ;; Building a one-entry map and taking its first entry gives a new map entry with the key
    ;; unchanged and the traversed value v'.
    (fmap (fn [v'] (first {(key ta) v'}))
      (a->fb (val ta))))

  ;; Delay → Delay (Haskell Identity-like single-value wrapper)
  clojure.lang.Delay
  (-traverse [ta a->fb]
    ;; The delay is forced before a->fb runs. The new delay wraps a value that has already been
    ;; computed, so it does no deferred work.
    (fmap (fn [x] (delay x))
      (a->fb (force ta))))

  ;; ── Either: Right traverses, Left is pure ──────────────────────────
  hyperfiddle.ct.either.Right
  (-traverse [ta a->fb]
    ;; from-right with a nil default extracts the Right's payload, and fmap right puts the
    ;; traversed result back into a Right.
    (fmap right (a->fb (from-right nil ta))))

  hyperfiddle.ct.either.Left
  (-traverse [ta _a->fb] (pure ta))

  ;; ── Maybe: Just traverses, Nothing is pure ─────────────────────────
  hyperfiddle.ct.maybe.Just
  (-traverse [ta a->fb]
    ;; from-just unwraps the value, and fmap just rewraps the traversed result, keeping the Just
    ;; shape.
    (fmap just (a->fb (from-just ta))))

  hyperfiddle.ct.maybe.Nothing
  (-traverse [ta _a->fb] (pure ta))

  ;; ── Const: single phantom slot, effects never apply ────────────────
  hyperfiddle.ct.const.Const
  (-traverse [ta _a->fb]
    ;; Const's b is phantom, effects on b are impossible.
    ;; Pure without touching the underlying value. Requires ap/*context*.
    (pure ta)))
