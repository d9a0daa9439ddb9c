;; Defines the applicative layer. fapply dispatches through the Applicative protocol on the value
;; holding the function. pure has no value to dispatch on, so it reads the dynamic *context* that
;; with-context binds. with-context stores both the raw argument and the type token inferred from
;; it, so a -pure method can read extra data from *context-value*. liftA2 uses a per-type override
;; when its first value satisfies ApplicativeLiftA2, and otherwise builds the result from fmap and
;; fapply; pure must run inside with-context.
(ns ^{:doc "Applicative \u2014 functors with application and embedding of pure values.
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html

   In Haskell: class Functor f => Applicative f where
     pure   :: a -> f a
     (<*>)  :: f (a -> b) -> f a -> f b
     liftA2 :: (a -> b -> c) -> f a -> f b -> f c

   Laws:
     (fapply (pure id) v) = v                                  \u2014 identity
     (fapply (pure f) (pure x)) = (pure (f x))                 \u2014 homomorphism
     (fapply u (pure y)) = (fapply (pure #(% y)) u)            \u2014 interchange

   Context machinery: pure has no receiver, so, as monoid's mempty, it
   dispatches on the dynamic *context*, bound to a type token by with-context."}
  hyperfiddle.ct.applicative
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]))

;; Declared with no root value, so *context* has a value only inside a binding made by
;; with-context.
(def ^{:dynamic true
       :doc "Type-level applicative token for `pure` dispatch: a class (Identity, Const)
   or a token (Either, Maybe). Separate from monoid/*context*."}
  *context*)

;; Kept next to *context* because infer-applicative-context reduces a value to its type, and that
;; drops any fields a -pure method may need.
(def ^{:dynamic true
       :doc "The original value passed to with-context, before infer-applicative-context."}
  *context-value*)

(defn infer-applicative-context
  "The applicative context of x: a class or token gives itself, a value its type."
  [x]
  ;; Either, a keyword token, gives itself, and a class such as Identity gives itself; (right 1)
  ;; gives the Right class, which derives from Either, so -pure still reaches the Either method
  ;; through isa? dispatch.
  (if (or (class? x) (keyword? x)) x (type x)))

(defmacro with-context
  "Bind ap/*context* (type token) and *context-value* (original value),
   then evaluate body. (ap/with-context Either (pure 1)) \u2192 (right 1)"
  [ctx & body]
  `(let [v# ~ctx]
     (binding [*context* (infer-applicative-context v#)
               *context-value* v#]
       ~@body)))

(defprotocol Applicative
  "https://hackage.haskell.org/package/base/docs/Control-Applicative.html#t:Applicative"
  (-fapply [ff fa] "(<*>) :: f (a -> b) -> f a -> f b"))

;; Only stores Functor in the protocol var's metadata; no instance is checked.
(ensure-superclass! Applicative Functor)

(defn fapply
  "(<*>) :: Applicative f => f (a -> b) -> f a -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42--62-"
  [ff fa] (-fapply ff fa))

;; The dispatch function ignores its argument; when *context* is unbound, no method matches and the
;; multimethod throws.
(defmulti -pure
  "pure :: Applicative f => a -> f a. Dispatches on *context*."
  (fn [_a] *context*))

(defn pure
  "pure :: Applicative f => a -> f a
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:pure
   Requires *context* to be bound (with-context)."
  [a] (-pure a))

(defprotocol ApplicativeLiftA2
  "Optional override for liftA2, dispatched on the first applicative value."
  (-liftA2 [fa f fb] "liftA2 :: (a -> b -> c) -> f a -> f b -> f c"))

(defn liftA2
  "liftA2 :: Applicative f => (a -> b -> c) -> f a -> f b -> f c
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:liftA2
   Default: (fapply (fmap (curry f) fa) fb)."
  [f fa fb]
  ;; Only fa is checked, so a vector fa takes the vector override whatever fb is.
  (if (satisfies? ApplicativeLiftA2 fa)
    (-liftA2 fa f fb)
    ;; Curries f by hand: fmap puts (fn [b] (f a b)) inside fa, then fapply applies it to fb; with
    ;; + on (just 1) and (just 2) this gives a Just of that fn, then (just 3).
    (fapply (fmap (fn [a] (fn [b] (f a b))) fa) fb)))

; vectors as a writer: the result of f on the first elements, followed by
; the rest of the first vector, then the rest of the second
(extend-protocol ApplicativeLiftA2
  clojure.lang.IPersistentVector
  ;; (liftA2 + [1 2] [10 20]) gives [11 2 20]: f on the two heads, then the first tail, then the
  ;; second; an empty vector hands nil to f as its head.
  (-liftA2 [fa f fb] (into [(f (first fa) (first fb))] (concat (rest fa) (rest fb)))))
