;; Supplies the identity element for values combined with `<>`, chosen by a dynamic type token
;; instead of a receiver argument. Callers bind `*context*` and `*context-value*`, either through
;; `with-context` or through the 1-arity `mempty`. `infer-monoidal-context` turns a value into that
;; token, and `-mempty` dispatches on it. `mconcat` folds a sequence starting from the identity of
;; its first element, or uses a `MonoidConcat` override for it, and falls back to the currently
;; bound context when the input is empty. The remaining forms register identities for built-in
;; Clojure and Java types and mark them with the `Monoid` protocol.
(ns ^{:doc "Monoid \u2014 a Semigroup with an identity element (mempty).\n   https://hackage.haskell.org/package/base/docs/Data-Monoid.html\n\n   In Haskell: class Semigroup a => Monoid a where\n     mempty :: a\n\n   Laws (in addition to Semigroup's associativity):\n     (mappend (mempty x) x) = x                               \u2014 left identity\n     (mappend x (mempty x)) = x                               \u2014 right identity\n     (mconcat xs) = (reduce mappend (mempty (first xs)) xs)   \u2014 mconcat\n\n   mappend is just <> (inherited from Semigroup). The only new operation\n   Monoid adds is mempty \u2014 the identity element for <>.\n\n   Relationship to Foldable:\n   Monoid is the engine behind Foldable's empty case. When foldMap encounters\n   an empty structure ([], Nothing, Left), it calls (mempty) to produce the\n   identity element. This is why both Foldable and Monoid use a dynamic context\n   var \u2014 Clojure can't infer the return type from the call site.\n\n   Context machinery \u2014 why *context* exists:\n   In Haskell, mempty's type is inferred by the compiler (typeclass resolution).\n   Clojure has no type inference, so we dispatch on a dynamic *context* var\n   (monoid/*context*) that the caller binds to a type-level token \u2014 typically\n   a class like PersistentVector or String. The 1-arity (mempty some-value) is\n   ergonomic sugar: it infers the context from the value's type via\n   infer-monoidal-context.\n\n   Design \u2014 marker protocol + multimethod:\n   The Monoid protocol is a marker (for satisfies? checks). The actual mempty\n   dispatch is via the -mempty multimethod, because Clojure protocols dispatch\n   on a receiver argument \u2014 but mempty has no receiver (it produces a value from\n   nothing). The multimethod dispatches on *context* instead."}
  hyperfiddle.ct.monoid
  (:require [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]
            [hyperfiddle.rcf :refer [tests]]))

;; Declared without a root value, so reading it outside a binding yields an unbound-var object;
;; `-mempty` defines no `:default` method for that object and fails.
(def ^{:dynamic true
       :doc "Type-level monoidal token for `mempty` dispatch.
   Bind to a class (PersistentVector, String) or type token.
   Separate from applicative/*context* — the two hierarchies are independent."}
  *context*)

(def ^{:dynamic true
       :doc "The original value passed to with-context/mempty, before infer-monoidal-context.
   Types that need to peek inside the value (MapEntry reads key/val types) use this
   instead of *context* which only holds the type token."}
  *context-value*)

;; Multimethod dispatch matches with `isa?`, so the concrete class returned here also reaches
;; methods registered on its interfaces. For example, `PersistentVector` reaches the
;; `IPersistentVector` method below.
(defmulti infer-monoidal-context
  "Given a value, infer the monoidal context for dispatch.
   Default: (type value). Override for parameterized types like Const
   where the monoid lives inside the wrapper, not on the wrapper itself.
   Called by with-context and mempty's 1-arity."
  type)

(defmethod infer-monoidal-context :default [ctx] (type ctx))

;; `v#` evaluates `ctx` once, so both bindings see the same value even when `ctx` has side effects.
(defmacro with-context
  "Bind monoid/*context* (type token) and *context-value* (original value),
   then evaluate body. (monoid/with-context [1 2] (mempty)) → []"
  [ctx & body]
  `(let [v# ~ctx]
     (binding [*context* (infer-monoidal-context v#)
               *context-value* v#]
       ~@body)))

(defprotocol Monoid
  "Marker protocol — indicates a type has a monoidal identity.
   The actual mempty dispatch is via the -mempty multimethod, not this protocol.
   Kept as marker for satisfies? checks and documentation.")

(ensure-superclass! Monoid Semigroup)

(defmulti -mempty
  "mempty :: Monoid m => m.
   https://hackage.haskell.org/package/base/docs/Data-Monoid.html#v:mempty
   Dispatches on *context*, which is always a type token (never an instance).
   Types that need instance info (MapEntry) read *context-value*."
  ;; The var is read at the moment of the call, so the binding must still be active then. A lazy
  ;; seq that calls `mempty` after leaving `with-context` sees the outer binding instead.
  (fn [] *context*))

(defn mempty
  "mempty :: Monoid m => m. Identity element of the monoid.
   https://hackage.haskell.org/package/base/docs/Data-Monoid.html#v:mempty

   In Haskell, mempty's type is inferred by the compiler. In Clojure, we
   dispatch on *context* (must be bound via with-context or the 1-arity).

   0-arity: uses *context* (must be bound).
   1-arity: infers context from the value — (mempty [1 2]) → []. For ergonomics only."
  ([] (-mempty))
  ;; The nested `binding` restores the caller's context afterwards. That is what lets the
  ;; `AMapEntry` method call this arity recursively for the key and value without clobbering its
  ;; own `*context-value*`.
  ([ctx] (binding [*context* (infer-monoidal-context ctx)
                   *context-value* ctx]
           (-mempty))))

(declare mconcat)

(defn mappend
  "mappend :: Monoid a => a -> a -> a
   https://hackage.haskell.org/package/base/docs/Data-Monoid.html#v:mappend
   Alias for <> (Semigroup's binary operation). In Haskell, mappend = <> since
   base-4.11. Kept for Haskell parity and because 'mappend' reads better in
   some contexts (e.g., reduce mappend mempty xs).
   Variadic arity delegates to mconcat."
  ;; Returns a function awaiting the second operand: `((mappend [1]) [2])` is `(<> [1] [2])`.
  ([a] (partial mappend a))
  ([a b] (<> a b))
  ;; With three or more arguments, `mconcat` takes its identity from `a`, so no context binding is
  ;; needed.
  ([a b & cs] (mconcat (cons a (cons b cs)))))

(defprotocol MonoidConcat
  "Optional override for mconcat, dispatched on the ELEMENT type (not container).
   Implement when the default (reduce mappend mempty xs) is suboptimal for a
   given monoid — e.g., String uses clojure.string/join (StringBuilder internally)
   instead of repeated str calls that allocate intermediate strings."
  (-mconcat [_ as]
"mconcat :: [a] -> a. Fold a list using the monoid.
     First argument is (first as), used for protocol dispatch only."))

(defn mconcat
  "mconcat :: Monoid a => [a] -> a
   https://hackage.haskell.org/package/base/docs/Data-Monoid.html#v:mconcat
   Fold a list using the monoid. Equivalent to (reduce mappend (mempty ...) xs).
   Types implementing MonoidConcat can override for efficiency (e.g., String
   uses clojure.string/join instead of repeated str calls).
   Empty collections require *context* to be bound (for mempty dispatch)."
  [as]
  ;; Using `seq` sends both `nil` and empty collections to the empty branch.
  (if-let [s (seq as)]
    (let [fst (first s)]
      ;; Only the first element is checked, so a mixed list follows that element's path.
      (if (satisfies? MonoidConcat fst)
        (-mconcat fst as)
        ;; For `[[1] [2]]`, the first element infers `IPersistentVector`, so the fold starts from
        ;; `[]` and folds in `[1]` then `[2]`.
        (reduce mappend (mempty fst) as))) ; (mappend) takes its context from what it's operating on. e.g. (merge) operates on maps, therefore merging 0 maps yield a map ({}), as opposed to a seq (())
    ;; Inside `(with-context "" ...)`, `(mconcat [])` returns `""`. Outside any binding, this call
    ;; fails as described at `*context*`.
    (-mempty)))

; strings
(defmethod -mempty java.lang.String []
  "")
(extend-type java.lang.String
  Monoid)

;; Lazy seqs and `Cons` cells implement `ISeq`, so they reach this method when no more specific one
;; is registered.
(defmethod -mempty clojure.lang.ISeq []
  ())
(extend-type clojure.lang.ISeq
  Monoid)

; lists
(defmethod -mempty clojure.lang.PersistentList$EmptyList []
  ())
(extend-type clojure.lang.PersistentList$EmptyList
  Monoid)

; Cons is an implementation detail of seqs, so its mempty is fixed to the
; empty list (same as ISeq) to keep a predictable behaviour.
(defmethod -mempty clojure.lang.Cons []
  ())

(extend-type clojure.lang.Cons
  Monoid)

; vectors
(defmethod -mempty clojure.lang.IPersistentVector []
  [])
;; The marker goes only on the concrete `PersistentVector` class, while the identity method above
;; covers every `IPersistentVector`.
(extend-type clojure.lang.PersistentVector
  Monoid)

;; Sorted maps are also `IPersistentMap`; the `PersistentTreeMap` method further down is more
;; specific and wins for them.
(defmethod -mempty clojure.lang.IPersistentMap []
  {})
(extend-type clojure.lang.IPersistentMap
  Monoid)

(defmethod -mempty clojure.lang.IPersistentSet []
  ; Monoid on set is not canonical (there is an infinite amount of possible Monoids for Set),
  ; therefore we need to make an arbitrary choice here.
  ; This choice is not satisfactory. Someone might want to use set as bag, nullable, semigroup
  ; or even monadic container. A much better implementation is for the programmer to choose
  ; the canonical mempty and mappend of their choice for their use case. However, doing so in Clojure
  ; requires wrapping/tagging the Set, and the resulting ergonomics are mediocre.
  #{})
(extend-type clojure.lang.IPersistentSet
  Monoid)

; The identity of a map entry is built from the identities of its key and value,
; read from the original entry in *context-value*.
(defmethod -mempty clojure.lang.AMapEntry []
  ;; A `MapEntry` is also an `IPersistentVector`, but `AMapEntry` `isa?` that interface, so this
  ;; method is preferred. Example: for the entry `["a" [1]]`, it builds `["" []]`.
  (let [ctx-value *context-value*
        k (mempty (key ctx-value))
        v (mempty (val ctx-value))]
    (clojure.lang.MapEntry/create k v)))

(defmethod -mempty clojure.lang.Delay []
  ;; Throws rather than forcing the delay, so nothing inside it is evaluated.
  (throw
    (ex-info
      (str "Due to the lack of static types in Clojure, computing the identity"
        " element of a Delay requires peeking at the value inside it, and thus"
        " forcing it. This is undesirable. Please use `(delay (mempty <context>))`"
        " directly.") {})))

;; Every call returns the same shared empty queue instance.
(defmethod -mempty clojure.lang.PersistentQueue []
  clojure.lang.PersistentQueue/EMPTY)
(extend-type clojure.lang.PersistentQueue Monoid)

(defmethod -mempty clojure.lang.PersistentTreeMap []
  ;; The comparator of the input map is not carried over, because dispatch sees only the class. The
  ;; result always uses the default ordering.
  (sorted-map))

(defmethod -mempty clojure.lang.PersistentTreeSet []
  ;; As with sorted maps, the result uses the default comparator, whatever ordering the original
  ;; set had.
  (sorted-set))

(extend-type java.lang.String
  MonoidConcat
  ;; `o` is used only for protocol dispatch. `join` applies `str` to each element, so `["ab" "c"]`
  ;; gives `"abc"` and a `nil` element contributes nothing.
  (-mconcat [o as]
    (clojure.string/join as)))
