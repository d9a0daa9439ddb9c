;; Defines Profunctor with dimap, which takes the pre- and post-functions first and the profunctor
;; last. lmap and rmap pass identity for the side they leave alone. Functions are the only
;; instance: input flows through the pre-function, then the wrapped function, then the
;; post-function.
(ns ^{:doc "Profunctor \u2014 contravariant in its first argument, covariant in its second.
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html

   In Haskell: class Profunctor p where
     dimap :: (a -> b) -> (c -> d) -> p b c -> p a d

   Laws:
     (dimap id id p) = p
     (dimap (comp f g) (comp h i) p) = (dimap g h (dimap f i p))

   Instances defined in this file:
     Function \u2014 (dimap f g h) runs f, then h, then g."}
  hyperfiddle.ct.profunctor)

(defprotocol Profunctor
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#t:Profunctor"
  (-dimap [pbc a->b c->d] "dimap :: (a -> b) -> (c -> d) -> p b c -> p a d"))

(defn dimap
  "dimap :: Profunctor p => (a -> b) -> (c -> d) -> p b c -> p a d
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#v:dimap"
  [a->b c->d pbc] (-dimap pbc a->b c->d))

(defn lmap
  "lmap :: Profunctor p => (a -> b) -> p b c -> p a c
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#v:lmap"
  [a->b pbc] (dimap a->b identity pbc))

(defn rmap
  "rmap :: Profunctor p => (b -> c) -> p a b -> p a c
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#v:rmap"
  [b->c pab] (dimap identity b->c pab))

(extend-protocol Profunctor
  #?(:clj clojure.lang.Fn :cljs function)
  ;; comp applies right to left, so f runs first: (dimap inc str #(* 2 %)) on 3 gives "8".
  (-dimap [h f g] (comp g h f)))
