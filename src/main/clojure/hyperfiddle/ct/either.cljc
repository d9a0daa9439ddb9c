;; Implements Either as two deftypes with value equality, a hash mixed with the type symbol, and
;; printing through toString. Right applies functions, while Left returns itself from fmap and
;; fapply, so a Left stops any chain built from them. Both types derive from the Either keyword
;; token, so the Either -pure method serves (with-context Either ...) as well as a with-context
;; given a Right or Left value.
(ns ^{:doc "Either \u2014 a value of one of two types: Left (by convention an error)
   or Right (a result).
   https://hackage.haskell.org/package/base/docs/Data-Either.html

   In Haskell: data Either a b = Left a | Right b

   Functor and Applicative act on Right; a Left passes through unchanged,
   so the first Left short-circuits a traversal."}
  hyperfiddle.ct.either
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]))

;; b holds the function when a Right is fapply's left operand: (fapply (right inc) (right 1)) is
;; (right 2), and (fapply (right inc) (left :e)) is (left :e).
(deftype Right [b]
  Object
  (toString [_] (str "#" `Right [b]))
  ;; Mixing in the type symbol's hash gives (right 1) and (left 1) different hash inputs, although
  ;; they hold the same value.
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Right) (hash b)))
  (equals [_ other] (and (instance? Right other) (= b (.-b ^Right other))))

  Functor
  (-fmap [_ f] (Right. (f b)))

  Applicative
  ;; Right f <*> x = fmap f x
  (-fapply [_ fa] (fmap b fa)))

(deftype Left [a]
  Object
  (toString [_] (str "#" `Left [a]))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Left) (hash a)))
  (equals [_ other] (and (instance? Left other) (= a (.-a ^Left other))))

  Functor
  ;; Returning this keeps the original Left and its error value through any fmap.
  (-fmap [this _f] this)

  Applicative
  ;; A Left on the function side wins over the argument: (fapply (left :e) (right 1)) is (left :e).
  (-fapply [this _fa] this))

(defmethod print-method Right [^Right v ^java.io.Writer w] (.write w (.toString v)) nil)
(defmethod print-method Left [^Left v ^java.io.Writer w] (.write w (.toString v)) nil)

(def ^{:doc "Applicative context token for Either: (ap/with-context Either (pure 1)) \u2192 (right 1)"}
  Either ::Either)
;; A class child with a keyword parent puts both classes under Either in the global hierarchy, so
;; multimethods keyed on Either match them.
(derive Right Either)
(derive Left Either)

(defn right "Right :: b -> Either a b" [b] (Right. b))
(defn left "Left :: a -> Either a b" [a] (Left. a))

(defmethod ap/-pure Either [b] (right b))

(defn right?
  "isRight :: Either a b -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:isRight"
  [e] (instance? Right e))

(defn left?
  "isLeft :: Either a b -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:isLeft"
  [e] (instance? Left e))

(defn from-left
  "fromLeft :: a -> Either a b -> a
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:fromLeft
   The Left value, or default for a Right."
  [default e] (if (left? e) (.-a ^Left e) default))

(defn from-right
  "fromRight :: b -> Either a b -> b
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:fromRight
   The Right value, or default for a Left."
  [default e] (if (right? e) (.-b ^Right e) default))

(defn either
  "either :: (a -> c) -> (b -> c) -> Either a b -> c
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:either
   f on a Left value, g on a Right value.

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f g...] [f g e])}
  ([f g] (fn [e] (either f g e)))
  ;; Only Left is tested, so any value that is not a Left takes the g branch.
  ([f g e] (if (left? e) (f (.-a ^Left e)) (g (.-b ^Right e)))))
